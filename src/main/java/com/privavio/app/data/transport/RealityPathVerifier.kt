/*
 * Declares a suspend check of the REALITY path for one measurement stage, returning a
 * TransportFailure or null.
 */
package com.privavio.app.data.transport

import com.privavio.domain.transport.MeasurementStage
import com.privavio.domain.transport.TransportFailure

interface RealityPathVerifier {
    suspend fun verify(stage: MeasurementStage): TransportFailure?
}
