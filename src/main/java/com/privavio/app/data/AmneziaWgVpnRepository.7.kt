package com.privavio.app.data

import android.content.Context
import com.privavio.app.data.transport.PrivaVioSharedTunnelService
import com.privavio.app.data.transport.SharedTunRealityOrchestrator
import com.privavio.domain.KonnAccessRequirement
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnVpnRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class AmneziaWgVpnRepository(
    private val context: Context,
    private val operationGate: VpnOperationGate = VpnOperationGate(),
) : KonnVpnRepository {
    private var metricsJob: Job? = null
    @Volatile private var dualTransport: SharedTunRealityOrchestrator? = null
    /** Set when tunnel shutdown could not be confirmed; reconnect stays blocked while it is set. */
    @Volatile private var shutdownUnconfirmed: Boolean = false
    private val mutableState = MutableStateFlow(KonnHomeState())

    private suspend fun publishHealthAuthenticationExpired() {
        operationGate.run {
            // Acts only on Connected; once this publishes Error, repeated expiry reports are
            // no-ops.
            if (mutableState.value.connectionState != KonnConnectionState.Connected) return@run
            // A teardown that cannot be confirmed latches the blocked state instead, so the
            // sign-in prompt is never shown while the tunnel may still be up.
            if (!downAndConfirm()) {
                latchShutdownUnconfirmed(); return@run
            }
            // The latch is cleared only here and after a confirmed lost-handshake teardown.
            shutdownUnconfirmed = false
            metricsJob = null
            mutableState.value = mutableState.value.copy(
                connectionState = KonnConnectionState.Error,
                accessRequirement = KonnAccessRequirement.AuthenticationRequired,
                statusMessage = "Your session expired. Sign in again to reconnect.",
            )
        }
    }

    private suspend fun publishLostHandshake() {
        operationGate.run {
            if (mutableState.value.connectionState != KonnConnectionState.Connected) {
                return@run
            }
            // Only a confirmed teardown publishes the lost-handshake error;
            // otherwise the shutdown latch is set.
            val teardown = LostHandshakeTeardown(
                downAndConfirm = { downAndConfirm() },
                onConfirmedDown = {
                    shutdownUnconfirmed = false
                    metricsJob?.cancel()
                    metricsJob = null
                    mutableState.value = mutableState.value.copy(
                        connectionState = KonnConnectionState.Error,
                        statusMessage = "The secure tunnel lost its verified server handshake. Traffic remains blocked until you retry or disconnect.",
                    )
                },
                onUnconfirmed = { latchShutdownUnconfirmed() },
            )
            teardown.run()
        }
    }

    private suspend fun downAndConfirm(): Boolean {
        dualTransport?.let { dual ->
            val confirmed = runCatching { dual.disconnect() }.getOrDefault(false)
            // The dual transport is dropped and its service stopped only after a confirmed
            // disconnect, so a failed or throwing disconnect (treated as unconfirmed) keeps it in
            // place for the next attempt.
            if (confirmed) {
                dualTransport = null
                PrivaVioSharedTunnelService.stop(context.applicationContext)
            }
            return confirmed
        }
        // No dual transport is active: stop the shared tunnel and wait for confirmation.
        val fallback = ConfirmedTunnelShutdown(
            bringDown = { withContext(Dispatchers.IO) { AmneziaWgBackend.stopSharedTunnel(context) } },
            confirmProviderInvalid = { withContext(Dispatchers.IO) { AmneziaWgBackend.confirmSharedTunnelStopped(context) } },
            { yield() },
            50,
        )
        // False propagates to callers, which then latch the shutdown-unconfirmed state.
        return fallback.run()
    }

    /**
     * Sets the blocked Error state; shutdownUnconfirmed stays true until a later confirmed
     * teardown.
     */
    private fun latchShutdownUnconfirmed() {
        shutdownUnconfirmed = true
        metricsJob?.cancel()
        metricsJob = null
        mutableState.value = mutableState.value.copy(
            connectionState = KonnConnectionState.Error,
            statusMessage = "PrivaVio could not confirm tunnel shutdown. Reconnect is blocked; retry cleanup or restart the device.",
        )
    }

    private enum class RemotePeerHealthResult {
        Verified,
        Unverified,
        AuthenticationExpired,
    }

    private companion object
}
