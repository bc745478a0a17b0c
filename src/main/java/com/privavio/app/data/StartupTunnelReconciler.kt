/*
 * On startup, stops a tunnel that is still running and then publishes Disconnected. If the check
 * or the shutdown throws, nothing is published and onShutdownUnconfirmed is called instead.
 */
package com.privavio.app.data

import com.privavio.domain.KonnConnectionState

class StartupTunnelReconciler(
    private val isRunning: suspend () -> Boolean,
    private val forceDown: suspend () -> Unit,
    private val publish: (KonnConnectionState) -> Unit,
    private val onShutdownUnconfirmed: () -> Unit,
) {
    suspend fun reconcile() {
        try {
            if (isRunning()) {
                forceDown()
            }
            publish(KonnConnectionState.Disconnected)
        } catch (e: Exception) {
            onShutdownUnconfirmed()
        }
    }
}
