package com.privavio.app.data

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import android.util.Log
import com.privavio.app.data.net.ApiException
import com.privavio.app.data.net.SecureCredentialStore
import com.privavio.app.data.transport.PrivaVioSharedTunnelService
import com.privavio.app.data.transport.SharedTunRealityOrchestrator
import com.privavio.domain.InvalidServerSelectionException
import com.privavio.domain.KonnAccessRequirement
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnVpnRepository
import com.privavio.domain.validateServerSelection
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Tunnel

class AmneziaWgVpnRepository(
    private val context: Context,
    private val requestVpnPermission: (suspend (Intent) -> Boolean)?,
    private val credentials: SecureCredentialStore,
    private val authenticationExpiry: AuthenticationExpiryLatch,
    internal val tunnel: Tunnel,
    internal val mutableState: MutableStateFlow<KonnHomeState>,
) : KonnVpnRepository {
    /**
     * Read from the cancellation and failure paths to decide whether the shared tunnel service
     * must be stopped here.
     */
    @Volatile
    private var dualTransport: SharedTunRealityOrchestrator? = null

    private companion object

    /**
     * Runs one connect attempt: checks sign-in and the selected location, asks for VPN
     * consent, provisions the device, brings the tunnel up and records diagnostics.
     * On failure after the tunnel may be up, it is brought down again.
     */
    private suspend fun connectLocked() {
        // An expired or missing sign-in stops the attempt before VPN consent or any network work.
        if (
            authenticationExpiry.requiresAuthentication(credentials.isAuthenticated())
        ) {
            mutableState.value =
                mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    accessRequirement = KonnAccessRequirement.AuthenticationRequired,
                    errorMessage = "Sign in before starting a secure connection.",
                )
            return
        }
        val selectedServerId =
            try {
                validateServerSelection(
                    mutableState.value.selectedServerId,
                    mutableState.value.serverCatalog,
                )
            } catch (_: InvalidServerSelectionException) {
                mutableState.value =
                    mutableState.value.copy(
                        connectionState = KonnConnectionState.Error,
                        errorMessage = "The selected VPN location is unavailable. " +
                            "Choose another location or Automatic.",
                    )
                return
            }

        // VPN consent gate: already-prepared installs get a null intent and skip
        // straight through. Without a permission handler consent counts as not granted.
        val intent = VpnService.prepare(context)
        if (intent != null) {
            // An exception from the permission handler is logged and counted as consent not
            // granted.
            val granted =
                requestVpnPermission?.runCatching { invoke(intent) }?.getOrElse { _ ->
                    Log.w(
                        "AmneziaWgVpnRepository",
                        "VPN permission request failed",
                    )
                    false
                } ?: false
            if (!granted) {
                // Surface an actionable message so the user can retry from Home.
                mutableState.value =
                    mutableState.value.copy(
                        connectionState = KonnConnectionState.Error,
                        errorMessage = "VPN permission required. Open PrivaVio in the " +
                            "system VPN prompt and allow this app, then retry.",
                    )
                return
            }
        }

        // Entering Connecting clears any earlier access requirement and error message before the
        // attempt starts.
        mutableState.value =
            mutableState.value.copy(
                connectionState = KonnConnectionState.Connecting,
                accessRequirement = KonnAccessRequirement.None,
                errorMessage = null,
            )
        // A UUID with its dashes removed gives 32 hex characters, which identify this attempt
        // across all of its diagnostics.
        val attemptId = UUID.randomUUID().toString().replace("-", "")
        val startedRealtime = SystemClock.elapsedRealtime()
        // The sequence starts at 0 and increases by one for each diagnostic, ordering the records
        // within one attempt.
        var sequence = 0
        var diagnosticDeviceId = credentials.getDeviceId()
        // A null selection means Automatic and is reported as "automatic" until the provisioned
        // peer names its server.
        var reportedServerId = selectedServerId ?: "automatic"
        // Set once the tunnel may be up, so a failure has to bring it down again.
        var shutdownRequired = false
        try {
            val peer = withContext(Dispatchers.IO) { enrollAndProvision(selectedServerId) }
            // A missing id throws IllegalStateException. That lands in the generic Exception
            // handler and is recorded as UnexpectedFailure.
            val deviceId =
                checkNotNull(credentials.getDeviceId()) {
                    "Provisioned device identity is missing"
                }
            diagnosticDeviceId = deviceId
            reportedServerId = peer.serverId
            recordDiagnostic(
                deviceId = deviceId,
                attemptId = attemptId,
                sequence = sequence++,
                serverId = reportedServerId,
                transport = "auto",
                stage = "provision",
                outcome = "succeeded",
                errorCode = null,
                startedElapsedRealtime = startedRealtime,
            )
            Log.i("AmneziaWgVpnRepository", "Device provisioning completed")

            // Signed transport profiles go through the dual transport; otherwise the
            // AmneziaWG tunnel is brought up directly and its handshake awaited.
            if (peer.signedTransportProfileJson != null) {
                // This flag is set before the dual transport starts, so a failure partway through
                // still triggers a shutdown.
                shutdownRequired = true
                connectSignedDualTransport(peer, deviceId, selectedServerId)
                // Success is judged from the connection state the call leaves behind, not from a
                // return value. Any state other than Connected is recorded as a failed attempt.
                val finalState = mutableState.value.connectionState
                recordDiagnostic(
                    deviceId = deviceId,
                    attemptId = attemptId,
                    sequence = sequence++,
                    serverId = reportedServerId,
                    transport = "auto",
                    stage = "connected",
                    outcome = if (finalState == KonnConnectionState.Connected) "succeeded" else "failed",
                    errorCode =
                    if (finalState == KonnConnectionState.Connected) {
                        null
                    } else {
                        "InternalFailure"
                    },
                    startedElapsedRealtime = startedRealtime,
                )
            } else {
                val wgConfig = buildConfig(peer)
                // Both the wall-clock start and the elapsed-realtime start are passed to the
                // handshake wait.
                val handshakeStartedMillis = System.currentTimeMillis()
                val handshakeStartedRealtime = SystemClock.elapsedRealtime()
                withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.UP, wgConfig) }
                Log.i("AmneziaWgVpnRepository", "Tunnel state set to UP, awaiting handshake")
                // This flag is only set after setState returns. If bringing the tunnel up throws,
                // no shutdown is attempted.
                shutdownRequired = true
                awaitConfirmedHandshake(
                    peer,
                    deviceId,
                    selectedServerId,
                    handshakeStartedMillis,
                    handshakeStartedRealtime,
                )
                // Success is judged from the state left by the handshake wait. Any state other
                // than Connected is reported as HandshakeTimeout.
                val finalState = mutableState.value.connectionState
                recordDiagnostic(
                    deviceId = deviceId,
                    attemptId = attemptId,
                    sequence = sequence++,
                    serverId = reportedServerId,
                    transport = "awg",
                    stage = "connected",
                    outcome = if (finalState == KonnConnectionState.Connected) "succeeded" else "failed",
                    errorCode =
                    if (finalState == KonnConnectionState.Connected) {
                        null
                    } else {
                        "HandshakeTimeout"
                    },
                    startedElapsedRealtime = startedRealtime,
                )
            }
        } catch (error: CancellationException) {
            // CancellationException has to be caught before the general Exception handler, because
            // it is itself an Exception. Cleanup runs here, and the error is rethrown so the
            // cancellation still reaches the caller.
            if (dualTransport == null) {
                PrivaVioSharedTunnelService.stop(context.applicationContext)
            }
            if (shutdownRequired && !downAndConfirm()) {
                latchShutdownUnconfirmed()
            }
            throw error
        } catch (error: ApiException) {
            // Provisioning may have stored a device id before failing, so a freshly stored id
            // takes precedence over the one read at start.
            diagnosticDeviceId = credentials.getDeviceId() ?: diagnosticDeviceId
            // With no device id at all, no diagnostic is recorded.
            diagnosticDeviceId?.let { deviceId ->
                recordDiagnostic(
                    deviceId = deviceId,
                    attemptId = attemptId,
                    sequence = sequence++,
                    serverId = reportedServerId,
                    transport = "none",
                    stage = "provision",
                    outcome = "failed",
                    errorCode = "Api${error.statusCode}",
                    startedElapsedRealtime = startedRealtime,
                )
            }
            Log.w(
                "AmneziaWgVpnRepository",
                "Provisioning failed with HTTP ${error.statusCode}",
            )
            handleProvisioningFailure(error)
        } catch (error: Exception) {
            if (dualTransport == null) {
                PrivaVioSharedTunnelService.stop(context.applicationContext)
            }
            diagnosticDeviceId?.let { deviceId ->
                recordDiagnostic(
                    deviceId = deviceId,
                    attemptId = attemptId,
                    sequence = sequence++,
                    serverId = reportedServerId,
                    transport = "auto",
                    stage = "connected",
                    outcome = "failed",
                    errorCode = "UnexpectedFailure",
                    startedElapsedRealtime = startedRealtime,
                )
            }
            // If the shutdown cannot be confirmed, this returns without writing the generic Error
            // state below, so latchShutdownUnconfirmed's handling is not overwritten.
            if (shutdownRequired && !downAndConfirm()) {
                latchShutdownUnconfirmed()
                return
            }
            mutableState.value =
                mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    errorMessage = "Could not establish the secure tunnel.",
                )
        }
    }
}
