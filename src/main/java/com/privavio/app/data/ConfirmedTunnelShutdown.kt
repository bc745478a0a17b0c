package com.privavio.app.data

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Requests a tunnel shutdown and then polls until the tunnel is confirmed
 * down. An exception is treated the same way as a confirmation timeout.
 */
internal class ConfirmedTunnelShutdown(
    private val requestDown: suspend () -> Unit,
    private val isDown: suspend () -> Boolean,
    private val waitBetweenChecks: suspend () -> Unit,
    private val maxChecks: Int,
) {
    /**
     * NonCancellable so a cancelled caller cannot abandon the shutdown between the request and the
     * polling.
     */
    suspend fun run(): Boolean = withContext(NonCancellable) {
        return@withContext try {
            requestDown()
            // If maxChecks is zero or less, the tunnel is never checked and the result is false.
            repeat(maxChecks) {
                if (isDown()) return@withContext true
                waitBetweenChecks()
            }
            false
        } catch (_: Exception) {
            false
        }
    }
}
