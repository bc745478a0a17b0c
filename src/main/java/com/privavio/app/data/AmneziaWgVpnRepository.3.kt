package com.privavio.app.data

import android.content.Context
import android.os.Build
import android.util.Log
import com.privavio.app.BuildConfig
import com.privavio.app.data.net.ApiException
import com.privavio.app.data.net.CredentialStoreException
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.ProvisionedPeer
import com.privavio.app.data.net.SecureCredentialStore
import com.privavio.domain.InvalidServerSelectionException
import com.privavio.domain.KonnAccessRequirement
import com.privavio.domain.KonnConnectionMetrics
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnVpnRepository
import com.privavio.domain.validateServerSelection
import java.util.concurrent.CancellationException
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair

// This file holds part of AmneziaWgVpnRepository: the disconnect, retry, server catalog,
// server selection, access state and device provisioning logic. Members declared in
// other parts and used here are listed below.
//   suspend fun connect()
//   internal suspend fun downAndConfirm(): Boolean
//   internal fun latchShutdownUnconfirmed()
class AmneziaWgVpnRepository(
    appContext: Context
) : KonnVpnRepository {
    private val context = appContext.applicationContext
    private val credentials = SecureCredentialStore(context)
    private val api = PrivaVioApiClient(BuildConfig.PRIVAVIO_API_BASE_URL, credentials)
    private var metricsJob: Job? = null
    @Volatile
    internal var shutdownUnconfirmed = false
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val operationGate = VpnOperationGate(appScope)
    private val authenticationExpiry = AuthenticationExpiryLatch()

    internal val mutableState = MutableStateFlow(
        KonnHomeState(
            accessRequirement = initialAccessRequirement()
        )
    )

    override suspend fun disconnect() {
        operationGate.run { disconnectLocked() }
    }

    private suspend fun disconnectLocked() {
        // Metrics collection stops before teardown so it does not keep reporting on a tunnel being
        // brought down.
        metricsJob?.cancel()
        metricsJob = null
        // A failed teardown returns before any state is touched, so the screen keeps showing the
        // old connection instead of falsely reporting Disconnected.
        val shutdownConfirmed = downAndConfirm()
        if (!shutdownConfirmed) {
            latchShutdownUnconfirmed()
            return
        }
        // The latch is cleared only after a confirmed shutdown, so a retry keeps attempting
        // teardown until one succeeds.
        shutdownUnconfirmed = false
        mutableState.value = mutableState.value.copy(
            connectionState = KonnConnectionState.Disconnected,
            accessRequirement = initialAccessRequirement(),
            peerAddress = null,
            metrics = KonnConnectionMetrics(),
            errorMessage = null
        )
    }

    override suspend fun cancel() = disconnect()

    override suspend fun retry() {
        // While a previous shutdown is unconfirmed, retry repeats the teardown instead of
        // connecting on top of a tunnel that may still be up.
        if (shutdownUnconfirmed) operationGate.run { disconnectLocked() } else connect()
    }

    override fun setSmartRoute(enabled: Boolean) {
        mutableState.value = mutableState.value.copy(smartRouteEnabled = enabled)
    }

    override suspend fun refreshServerCatalog() {
        if (!credentials.isAuthenticated) return
        mutableState.value = mutableState.value.copy(isLoadingServers = true, serverLoadError = null)
        try {
            val servers = api.getVpnServers()
            mutableState.value = mutableState.value.copy(
                serverCatalog = servers.sortedWith(
                    compareBy(nullsLast(naturalOrder())) { server -> server.latencyMs }
                ),
                isLoadingServers = false,
                serverLoadError = null
            )
        } catch (cancelled: CancellationException) {
            // The loading flag is cleared and the cancellation rethrown, so a cancelled refresh
            // never leaves a spinner and still cancels its caller.
            mutableState.value = mutableState.value.copy(isLoadingServers = false)
            throw cancelled
        } catch (_: Exception) {
            Log.w("AmneziaWgVpnRepository", "VPN server catalog unavailable")
            // Any other failure empties the catalog, so selections validated against it cannot
            // name a stale server.
            mutableState.value = mutableState.value.copy(
                isLoadingServers = false,
                serverCatalog = emptyList(),
                serverLoadError = "Could not load VPN locations. Automatic selection remains available."
            )
        }
    }

    override fun selectServer(serverId: String?) {
        val valid = try {
            validateServerSelection(serverId, mutableState.value.serverCatalog)
        } catch (_: InvalidServerSelectionException) {
            // A rejected choice leaves the previous selectedServerId untouched and only reports
            // the error.
            mutableState.value = mutableState.value.copy(
                serverLoadError = "The selected VPN location is unavailable. Choose another location or Automatic."
            )
            return
        }
        mutableState.value = mutableState.value.copy(selectedServerId = valid, serverLoadError = null)
    }

    override fun refreshAccessState() {
        // This acts only when the credentials are valid again while the screen still demands
        // sign-in; otherwise it is a no-op.
        if (!credentials.isAuthenticated || mutableState.value.accessRequirement !=
            KonnAccessRequirement.AuthenticationRequired
        ) return
        authenticationExpiry.clearAfterFreshAuthentication()
        mutableState.value = mutableState.value.copy(
            accessRequirement = KonnAccessRequirement.None,
            errorMessage = null
        )
    }

    private fun initialAccessRequirement(): KonnAccessRequirement = when {
        authenticationExpiry.requiresAuthentication(credentials.isAuthenticated) ->
            KonnAccessRequirement.AuthenticationRequired
        else -> KonnAccessRequirement.None
    }

    private fun recordAuthenticationExpired() {
        val clearFailure = authenticationExpiry.markExpiredAndTryClear {
            credentials.clearAuthentication()
        }
        // A storage failure is only logged; the caller still switches the screen to
        // AuthenticationRequired.
        if (clearFailure != null) {
            Log.w("AmneziaWgVpnRepository", "Expired session could not be removed from secure storage")
        }
    }

    /**
     * Map a provisioning failure to a UI state. The 409 conflict is not treated as an
     * expired session: it means this device's access was revoked, so the persisted device
     * identity is discarded to force re-enrollment on the next attempt.
     */
    private fun handleProvisioningFailure(exc: ApiException) {
        when (exc.statusCode) {
            401, 403 -> {
                recordAuthenticationExpired()
                mutableState.value = mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    accessRequirement = KonnAccessRequirement.AuthenticationRequired,
                    errorMessage = "Your session expired. Sign in again to reconnect."
                )
            }
            409 -> {
                // The access requirement is left unchanged here, and the next connect registers a
                // new device id.
                credentials.clearDeviceIdentity()
                mutableState.value = mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    errorMessage = "This device's access was revoked. Tap Connect again to enroll it as a new device."
                )
            }
            else -> mutableState.value = mutableState.value.copy(
                connectionState = KonnConnectionState.Error,
                errorMessage = "Could not provision this device. Check your connection and try again."
            )
        }
    }

    /** Registers this device once if it has no stored id, then provisions a peer for it. */
    private suspend fun enrollAndProvision(overrideServerId: String?): ProvisionedPeer {
        // The key pair is ensured first so that registration and later retries all use the same
        // public key.
        val deviceKeyPair = ensureKeyPair()
        // The id is stored only after registration returns, so a failed registration is attempted
        // again on the next call.
        val deviceId = credentials.deviceId ?: (Build.MODEL ?: "Android device")
            .let { name ->
                api.ensureDeviceRegistered(
                    name = name,
                    platform = "android",
                    devicePublicKey = deviceKeyPair.publicKey.toBase64()
                ).also { credentials.deviceId = it }
            }
        return api.provisionDevice(deviceId, overrideServerId)
    }

    private fun ensureKeyPair(): KeyPair {
        credentials.loadDeviceKeyPair()?.let { stored ->
            val keyPair = KeyPair(Key.fromBase64(stored.privateKeyBase64))
            // A mismatched pair throws instead of generating a new one, so a registered identity
            // is never silently replaced.
            if (keyPair.publicKey.toBase64() != stored.publicKeyBase64) {
                throw CredentialStoreException(
                    "Stored device public key does not match its private key"
                )
            }
            return keyPair
        }
        // A fresh pair is persisted before it is returned, so the key sent at registration matches
        // the one loaded later.
        return KeyPair().also { generated ->
            credentials.storeDeviceKeyPair(
                generated.privateKey.toBase64(),
                generated.publicKey.toBase64()
            )
        }
    }

}
