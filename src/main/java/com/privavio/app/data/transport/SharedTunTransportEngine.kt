/*
 * Engine tagged by a transport kind: start takes a verified profile and shared tun, and verify
 * returns a TransportFailure or null per stage.
 */
package com.privavio.app.data.transport

import com.privavio.domain.transport.MeasurementStage
import com.privavio.domain.transport.TransportFailure

interface SharedTunTransportEngine {
    val kind: SharedTunTransportKind

    suspend fun start(
        profile: VerifiedTransportProfile,
        tun: SharedTun,
    ): Boolean

    suspend fun verify(stage: MeasurementStage): TransportFailure?

    suspend fun stop(): Boolean
}
