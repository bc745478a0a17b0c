/*
 * Runs the dual-transport shutdown check through the repository's operation gate.
 */
package com.privavio.app.data

class DualTransportShutdownTask(private val repository: AmneziaWgVpnRepository) {
    suspend operator fun invoke() {
        repository.operationGate.run(DualTransportShutdownCheck(repository))
    }
}
