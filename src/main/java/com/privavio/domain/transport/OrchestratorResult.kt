/*
 * Bundles an outcome state, an optional chosen transport ID and a read-only copy of the attempts.
 */
package com.privavio.domain.transport

class OrchestratorResult(
    val state: OrchestratorState,
    val selectedTransportId: String? = null,
    attempts: Collection<TransportAttempt> = emptyList()
) {
    val attempts: List<TransportAttempt> = attempts.immutableSnapshot()
}
