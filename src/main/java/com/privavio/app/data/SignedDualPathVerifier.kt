/*
 * Checks three measurement stages against the repository's API health and maps an unhealthy result
 * to a transport failure.
 */
package com.privavio.app.data

import com.privavio.app.data.transport.RealityPathVerifier
import com.privavio.domain.transport.MeasurementStage
import com.privavio.domain.transport.TransportFailure

class SignedDualPathVerifier(private val repository: AmneziaWgVpnRepository) : RealityPathVerifier {
    override suspend fun verify(stage: MeasurementStage): TransportFailure? {
        // All other stages pass unchecked and return null.
        if (stage !in setOf(
                MeasurementStage.PeerAuthenticated,
                MeasurementStage.DataPathVerified,
                MeasurementStage.EgressVerified,
            )
        ) return null
        // A healthy API returns null; otherwise PeerAuthenticated gives HandshakeTimeout, and
        // DataPathVerified or EgressVerified give DataPathStalled.
        return if (repository.apiHealthOrFalse()) null
        else if (stage == MeasurementStage.PeerAuthenticated) TransportFailure.HandshakeTimeout
        else TransportFailure.DataPathStalled
    }
}
