/*
 * Brings the tunnel down when a dual transport is set, then records either a permission error or
 * an unconfirmed shutdown on the repository.
 */
package com.privavio.app.data

import com.privavio.domain.KonnConnectionState

class DualTransportShutdownCheck(private val repository: AmneziaWgVpnRepository) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Does nothing when no dual transport is present.
        if (repository.dualTransport == null) return
        // If the shutdown is confirmed, the unconfirmed flag is cleared and the state becomes
        // Error with a retry message; otherwise the repository latches the unconfirmed shutdown.
        if (repository.downAndConfirm()) {
            repository.shutdownUnconfirmed = false
            repository.mutableState.value = repository.mutableState.value.copy(
                connectionState = KonnConnectionState.Error,
                errorMessage = "VPN permission required. Open PrivaVio in the system VPN prompt and allow this app, then retry.",
            )
        } else repository.latchShutdownUnconfirmed()
    }
}
