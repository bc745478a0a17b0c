/*
 * Manages the device's VPN connection and publishes its progress as a single observable home
 * state. A connect attempt checks sign-in, the selected location and VPN consent. It then enrolls
 * and provisions the device through the API client, and brings up either the signed dual transport
 * or a directly configured AmneziaWG tunnel. Background jobs keep checking handshakes, traffic and
 * server-side health while connected, and tear the tunnel down when health is lost. Each teardown
 * must be confirmed: an unconfirmed shutdown latches an Error state that blocks new connections
 * until cleanup succeeds. Operations that change the tunnel go through one shared operation gate.
 */
package com.privavio.app.data

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.privavio.app.data.net.ApiException
import com.privavio.app.data.net.CredentialStoreException
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.ProvisionedPeer
import com.privavio.app.data.net.SecureCredentialStore
import com.privavio.app.data.net.parseSignedTransportProfile
import com.privavio.app.data.transport.AndroidTransportProfileReplayAuthority
import com.privavio.app.data.transport.InstalledTransportProfileTrust
import com.privavio.app.data.transport.PrivaVioSharedTunnelService
import com.privavio.app.data.transport.RealityPathVerifier
import com.privavio.app.data.transport.SharedTunConnectState
import com.privavio.app.data.transport.SharedTunRealityOrchestrator
import com.privavio.app.data.transport.TransportProfileVerificationContext
import com.privavio.app.data.xray.EmbeddedXrayRealityComposition
import com.privavio.domain.InvalidServerSelectionException
import com.privavio.domain.KonnAccessRequirement
import com.privavio.domain.KonnConnectionMetrics
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnServerSummary
import com.privavio.domain.KonnVpnRepository
import com.privavio.domain.validateServerSelection
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.Interface
import org.amnezia.awg.config.Peer
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject

/**
 * Implements the domain VPN repository. The optional baseUrl overrides the API client's endpoint,
 * and requestVpnPermission is the hook that shows the system VPN consent dialog and reports
 * whether the user allowed it.
 */
class AmneziaWgVpnRepository(
    private val context: Context,
    baseUrl: String? = null,
    private val requestVpnPermission: (suspend (Intent) -> Boolean)? = null,
) : KonnVpnRepository {

    private val credentials = SecureCredentialStore(context)
    /**
     * Without a baseUrl, the client is built with its own default endpoint.
     */
    private val api = baseUrl?.let { PrivaVioApiClient(credentials, it) } ?: PrivaVioApiClient(credentials)
    /**
     * The Go backend is created only on first use, so constructing the repository does not start
     * it.
     */
    internal val backend: Backend by lazy { GoBackend(context.applicationContext, NoopTunnelActionHandler()) }
    /**
     * Background loops and startup work run here. With a SupervisorJob, one failing child does not
     * cancel the scope or its other children.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * connect, disconnect, startup reconciliation and the health-triggered teardowns all pass
     * their tunnel work through this gate.
     */
    internal val operationGate = VpnOperationGate()
    /**
     * The grace windows passed here are also used below: traffic and stale-handshake windows of
     * five minutes each, and a remote-verification grace of three minutes.
     */
    private val handshakeHealth = HandshakeHealthPolicy(
        initialClockSkewToleranceMillis = INITIAL_HANDSHAKE_CLOCK_SKEW_MS,
        staleAfterMillis = STALE_HANDSHAKE_AFTER_MS,
        trafficActivityGraceMillis = TRAFFIC_ACTIVITY_GRACE_MS,
        remoteVerificationGraceMillis = REMOTE_HEALTH_GRACE_MS,
    )
    private val metricPolicy = ConnectionMetricPolicy()
    private val authenticationExpiry = AuthenticationExpiryLatch()
    /**
     * This single tunnel instance is passed to every backend call, so statistics, state changes
     * and teardown all refer to the same tunnel.
     */
    internal val tunnel: Tunnel = PrivaVioTunnel()
    /**
     * The state starts as Reconnecting. connect() refuses that state, so no connection can start
     * until startup reconciliation publishes its resolved state.
     */
    internal val mutableState = MutableStateFlow(
        KonnHomeState(
            connectionState = KonnConnectionState.Reconnecting,
            accessRequirement = initialAccessRequirement(),
        ),
    )
    override val state: StateFlow<KonnHomeState> = mutableState.asStateFlow()

    /** Resolves a tunnel left behind by a previous run before new connections are allowed. */
    internal val startupReconciler = StartupTunnelReconciler(
        { withContext(Dispatchers.IO) { startupTunnelCheck() } },
        {
            // A failed check throws, so shutdownUnconfirmed is cleared only after the teardown is
            // confirmed.
            check(downAndConfirm()) { "Tunnel shutdown was not confirmed" }
            shutdownUnconfirmed = false
        },
        { resolved ->
            mutableState.value = mutableState.value.copy(
                connectionState = resolved,
                selectedServer = null,
                metrics = KonnConnectionMetrics(),
                errorMessage = if (resolved == KonnConnectionState.Error) STARTUP_RECONCILE_FAILED_MESSAGE else null,
            )
        },
        ShutdownLatchCallback(this),
    )

    /**
     * Elapsed-realtime instant at which the current connection was confirmed. Session seconds in
     * both health loops are measured from it, so it must be set before either loop starts.
     */
    private var connectedAtElapsedRealtimeMillis = 0L
    /**
     * Read from the service lifecycle listener, which may run on another thread, and from the
     * cancellation and failure paths to decide whether the shared tunnel service must be stopped
     * here.
     */
    @Volatile internal var dualTransport: SharedTunRealityOrchestrator? = null
    /**
     * Handle of the single running health or metrics loop. Each start cancels the previous loop,
     * and every teardown path cancels or clears it.
     */
    private var metricsJob: Job? = null
    /** True while tunnel shutdown is unconfirmed; blocks new connections. */
    @Volatile internal var shutdownUnconfirmed = false

    init {
        // The shared tunnel service stopped while the dual transport was active.
        PrivaVioSharedTunnelService.setLifecycleListener {
            // Only a stop during dual transport matters here. With the plain AmneziaWG tunnel this
            // listener does nothing.
            if (dualTransport != null) {
                shutdownUnconfirmed = true
                metricsJob?.cancel()
                metricsJob = null
                mutableState.value = mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    errorMessage = SHUTDOWN_UNCONFIRMED_MESSAGE,
                )
                repositoryScope.launch {
                    DualTransportShutdownTask(this@AmneziaWgVpnRepository)()
                }
            }
        }
        // Startup reconciliation is queued through the gate at construction, before any connect
        // that the gate runs later.
        repositoryScope.launch { operationGate.run(StartupReconcileTask(this@AmneziaWgVpnRepository)) }
    }

    /**
     * The predicate is false while a shutdown is unconfirmed or while the state is Connecting,
     * Connected or Reconnecting. Repeated taps therefore cannot start a second attempt on top of a
     * running or pending one.
     */
    override suspend fun connect() { operationGate.runIf({ !shutdownUnconfirmed && mutableState.value.connectionState !in setOf(KonnConnectionState.Connecting, KonnConnectionState.Connected, KonnConnectionState.Reconnecting) }) { connectLocked() } }

    /**
     * Runs one connect attempt: checks sign-in and the selected location, asks for VPN
     * consent, provisions the device, brings the tunnel up and records diagnostics.
     * On failure after the tunnel may be up, it is brought down again.
     */
    private suspend fun connectLocked() {
        // The expiry latch may demand sign-in even when credentials look authenticated, for
        // example after a 401 or 403 earlier in this process.
        if (
            authenticationExpiry.requiresAuthentication(credentials.isAuthenticated)
        ) {
            mutableState.value =
                mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    accessRequirement = KonnAccessRequirement.AuthenticationRequired,
                    errorMessage = NOT_AUTHENTICATED_MESSAGE,
                )
            return
        }
        // A null result means no specific location was chosen. It is reported as "automatic" and
        // passed on as-is to provisioning.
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
                        errorMessage = INVALID_SERVER_MESSAGE,
                    )
                return
            }

        // VPN consent gate: already-prepared installs get a null intent and skip
        // straight through. Without a permission handler consent counts as not granted.
        val intent = VpnService.prepare(context)
        if (intent != null) {
            // A missing handler counts as a denial. A handler that throws is logged and also
            // counts as a denial.
            val granted =
                requestVpnPermission?.runCatching { invoke(intent) }?.getOrElse { _ ->
                    Log.w(
                        TAG,
                        "VPN permission request failed",
                    )
                    false
                } ?: false
            if (!granted) {
                // Surface an actionable message so the user can retry from Home.
                mutableState.value =
                    mutableState.value.copy(
                        connectionState = KonnConnectionState.Error,
                        errorMessage = PERMISSION_REQUIRED_MESSAGE,
                    )
                return
            }
        }

        // Connecting is published only after every precondition has passed, so the early returns
        // above leave Error rather than a stuck Connecting.
        mutableState.value =
            mutableState.value.copy(
                connectionState = KonnConnectionState.Connecting,
                accessRequirement = KonnAccessRequirement.None,
                errorMessage = null,
            )
        // A random UUID without hyphens gives a 32-character hex id that ties together every
        // diagnostic record of this attempt.
        val attemptId = UUID.randomUUID().toString().replace("-", "")
        val startedRealtime = SystemClock.elapsedRealtime()
        // Each recordDiagnostic call takes the next sequence value, so the records of one attempt
        // are numbered 0, 1, 2 and so on.
        var sequence = 0
        var diagnosticDeviceId = credentials.deviceId
        // Replaced by the provisioned server id once provisioning succeeds, so later diagnostics
        // name the actual server.
        var reportedServerId = selectedServerId ?: "automatic"
        // Set once the tunnel may be up, so a failure has to bring it down again.
        var shutdownRequired = false
        try {
            // Registration and provisioning are network calls, so they run on the IO dispatcher.
            val peer = withContext(Dispatchers.IO) { enrollAndProvision(selectedServerId) }
            // enrollAndProvision stores a newly registered id in the credentials. A null here
            // means the stored identity is missing after a provisioning that returned normally.
            val deviceId =
                checkNotNull(credentials.deviceId) {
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
            Log.i(TAG, "Device provisioning completed")

            // Signed transport profiles go through the dual transport; otherwise the
            // AmneziaWG tunnel is brought up directly and its handshake awaited.
            if (peer.signedTransportProfileJson != null) {
                // Set before the dual-transport connect, because the shared tunnel service may
                // already be running if that call fails partway.
                shutdownRequired = true
                connectSignedDualTransport(peer, deviceId, selectedServerId)
                // connectSignedDualTransport reports its outcome only through the state, so
                // success is read back from the state here.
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
                // Both clocks are captured before setState. A handshake that completes while the
                // tunnel comes up therefore still counts for this attempt. The wall-clock value is
                // compared with handshake epochs, and the realtime value bounds the deadline.
                val handshakeStartedMillis = System.currentTimeMillis()
                val handshakeStartedRealtime = SystemClock.elapsedRealtime()
                withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.UP, wgConfig) }
                Log.i(TAG, "Tunnel state set to UP, awaiting handshake")
                // Set only after setState returns, so a setState that throws reaches the error
                // path with no teardown attempt.
                shutdownRequired = true
                awaitConfirmedHandshake(
                    peer,
                    deviceId,
                    selectedServerId,
                    handshakeStartedMillis,
                    handshakeStartedRealtime,
                )
                // awaitConfirmedHandshake publishes Connected or an error itself. Any state other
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
            // With dual transport active, downAndConfirm below stops the shared service after a
            // confirmed disconnect. Otherwise the service is stopped directly.
            if (dualTransport == null) {
                PrivaVioSharedTunnelService.stop(context.applicationContext)
            }
            if (shutdownRequired && !downAndConfirm()) {
                latchShutdownUnconfirmed()
            }
            throw error
        } catch (error: ApiException) {
            // Enrollment may have stored a new device id before provisioning failed, so the stored
            // id is preferred for the diagnostic.
            diagnosticDeviceId = credentials.deviceId ?: diagnosticDeviceId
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
                TAG,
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
            // Returning here keeps the shutdown-unconfirmed message. Without the return, the
            // generic tunnel failure message would overwrite it.
            if (shutdownRequired && !downAndConfirm()) {
                latchShutdownUnconfirmed()
                return
            }
            mutableState.value =
                mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    errorMessage = TUNNEL_FAILED_MESSAGE,
                )
        }
    }

    override suspend fun disconnect() {
        operationGate.run { disconnectLocked() }
    }

    private suspend fun disconnectLocked() {
        // The metrics loop is stopped first, so it cannot publish a lost-handshake error while the
        // tunnel is being torn down.
        metricsJob?.cancel()
        metricsJob = null
        if (!downAndConfirm()) {
            latchShutdownUnconfirmed()
            return
        }
        // Clearing the latch only after a confirmed teardown is what allows the next connect to
        // pass its predicate again.
        shutdownUnconfirmed = false
        mutableState.value = mutableState.value.copy(
            connectionState = KonnConnectionState.Disconnected,
            accessRequirement = initialAccessRequirement(),
            metrics = KonnConnectionMetrics(),
            errorMessage = null
        )
    }

    override suspend fun cancel() = disconnect()

    override suspend fun retry() {
        // While a shutdown is unconfirmed, retry attempts the teardown again instead of
        // connecting. connect would refuse in that state anyway.
        if (shutdownUnconfirmed) operationGate.run { disconnectLocked() } else connect()
    }

    override fun setSmartRoute(enabled: Boolean) {
        // Only the flag in the state changes. No tunnel call is made.
        mutableState.value = mutableState.value.copy(smartRouteEnabled = enabled)
    }

    override suspend fun refreshServerCatalog() {
        // Without a session, the catalog and its loading flag are left untouched.
        if (!credentials.isAuthenticated) return
        mutableState.value = mutableState.value.copy(isServerCatalogLoading = true, serverCatalogError = null)
        try {
            val servers = api.getVpnServers()
            mutableState.value = mutableState.value.copy(
                serverCatalog = servers.sortedWith(AutomaticRankComparator(nullsLast(naturalOrder()))),
                isServerCatalogLoading = false,
                serverCatalogError = null
            )
        } catch (cancelled: CancellationException) {
            // The loading flag is cleared even on cancellation, so the UI is not left with a
            // spinner, and then the cancellation is rethrown.
            mutableState.value = mutableState.value.copy(isServerCatalogLoading = false)
            throw cancelled
        } catch (_: Exception) {
            Log.w(TAG, "VPN server catalog unavailable")
            // On any other failure the catalog is emptied, so a stale list cannot offer locations
            // that can no longer be validated.
            mutableState.value = mutableState.value.copy(
                isServerCatalogLoading = false,
                serverCatalog = emptyList(),
                serverCatalogError = CATALOG_FAILED_MESSAGE
            )
        }
    }

    override fun selectServer(serverId: String?) {
        // An invalid id leaves the previous selection in place and only sets the catalog error.
        val valid = try {
            validateServerSelection(serverId, mutableState.value.serverCatalog)
        } catch (_: InvalidServerSelectionException) {
            mutableState.value = mutableState.value.copy(
                serverCatalogError = INVALID_SERVER_MESSAGE
            )
            return
        }
        mutableState.value = mutableState.value.copy(selectedServerId = valid, serverCatalogError = null)
    }

    override fun refreshAccessState() {
        // Acts only after a fresh sign-in while the state still demands authentication. In every
        // other case nothing changes.
        if (!credentials.isAuthenticated || mutableState.value.accessRequirement !=
            KonnAccessRequirement.AuthenticationRequired
        ) return
        // The expiry latch is reset, so requiresAuthentication stops forcing sign-in for the new
        // session.
        authenticationExpiry.clearAfterFreshAuthentication()
        mutableState.value = mutableState.value.copy(
            accessRequirement = KonnAccessRequirement.None,
            errorMessage = null
        )
    }

    /**
     * Used for the initial state and again after each disconnect, so both reflect the expiry latch
     * as well as the stored credentials.
     */
    private fun initialAccessRequirement(): KonnAccessRequirement = when {
        authenticationExpiry.requiresAuthentication(credentials.isAuthenticated) ->
            KonnAccessRequirement.AuthenticationRequired
        else -> KonnAccessRequirement.None
    }

    private fun recordAuthenticationExpired() {
        // A non-null result means the expired session could not be cleared from storage. The
        // expiry is still marked, and the failure is only logged.
        val clearFailure = authenticationExpiry.markExpiredAndTryClear(ClearSessionRef(credentials))
        if (clearFailure != null) {
            Log.w(TAG, "Expired session could not be removed from secure storage")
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
                    errorMessage = SESSION_EXPIRED_MESSAGE
                )
            }
            409 -> {
                credentials.clearDeviceIdentity()
                mutableState.value = mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    errorMessage = DEVICE_REVOKED_MESSAGE
                )
            }
            else -> mutableState.value = mutableState.value.copy(
                connectionState = KonnConnectionState.Error,
                errorMessage = PROVISIONING_FAILED_MESSAGE
            )
        }
    }

    /** Registers this device once if it has no stored id, then provisions a peer for it. */
    private suspend fun enrollAndProvision(overrideServerId: String?): ProvisionedPeer {
        val deviceKeyPair = ensureKeyPair()
        // Kotlin evaluates the elvis operator after the call chain, so registration runs only when
        // no device id is stored. The model name falls back to "Android device" when Build.MODEL
        // is null.
        val deviceId = credentials.deviceId ?: (Build.MODEL ?: "Android device")
            .let { name ->
                api.ensureDeviceRegistered(
                    name = name,
                    platform = "android",
                    publicKeyBase64 = deviceKeyPair.publicKey.toBase64()
                ).also { credentials.deviceId = it }
            }
        // A null overrideServerId is passed through unchanged, leaving the choice of server to the
        // API.
        return api.provisionDevice(deviceId, overrideServerId)
    }

    private fun ensureKeyPair(): KeyPair {
        // The public key is derived again from the stored private key and compared with the stored
        // one. A mismatch throws instead of enrolling with an inconsistent pair.
        credentials.loadDeviceKeyPair()?.let { stored ->
            val keyPair = KeyPair(Key.fromBase64(stored.privateKeyBase64))
            if (keyPair.publicKey.toBase64() != stored.publicKeyBase64) {
                throw CredentialStoreException(
                    "Stored device public key does not match its private key"
                )
            }
            return keyPair
        }
        // Only reached when nothing is stored. The new pair is persisted before it is returned, so
        // later calls load the same key.
        return KeyPair().also { generated ->
            credentials.storeDeviceKeyPair(
                generated.privateKey.toBase64(),
                generated.publicKey.toBase64()
            )
        }
    }

    private suspend fun recordDiagnostic(deviceId: Long, attemptId: String, sequence: Int, serverId: String, transport: String, stage: String, outcome: String, errorCode: String?, startedElapsedRealtime: Long) {
        try {
            // The duration sent is the elapsed realtime since the attempt started, so wall-clock
            // changes cannot distort it.
            api.recordTransportDiagnostic(deviceId, attemptId, sequence, serverId, transport, stage, outcome, errorCode, SystemClock.elapsedRealtime() - startedElapsedRealtime, "1.2.0-private-beta.1")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Diagnostics are best-effort; failures are ignored.
        }
    }
    /**
     * Used by the dual-transport health loop. Any failure other than cancellation counts as
     * unhealthy.
     */
    internal suspend fun apiHealthOrFalse(): Boolean = try {
        api.verifyPublicHealth()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private suspend fun connectSignedDualTransport(peer: ProvisionedPeer, deviceId: Long, selectedServerId: String?) {
        // The require checks throw IllegalArgumentException when the profile names another device
        // or server, or a server other than the one chosen. connectLocked handles that as a
        // generic tunnel failure.
        val profile = parseSignedTransportProfile(JSONObject(requireNotNull(peer.signedTransportProfileJson)))
        require(profile.profile.deviceId == deviceId)
        require(profile.profile.serverId == peer.serverId)
        require(selectedServerId == null || profile.profile.serverId == selectedServerId)
        val keyPair: KeyPair = ensureKeyPair()
        // This call comes after the profile checks but before the shared tunnel service is
        // acquired, so a failure here leaves no service running.
        val userId = api.getCurrentUserId()
        val tunnelService = PrivaVioSharedTunnelService.acquire(context.applicationContext)
        val health: RealityPathVerifier = SignedDualPathVerifier(this)
        val trust = InstalledTransportProfileTrust.verifier()
        val orchestrator = EmbeddedXrayRealityComposition.createOrchestrator(
            tunnelService,
            trust,
            AndroidTransportProfileReplayAuthority(context.applicationContext),
            { keyPair.privateKey.toBase64() },
            health,
            health,
        )
        // Published before connect, so the lifecycle listener and the cancellation and failure
        // paths can see an in-progress dual transport and tear it down through downAndConfirm.
        dualTransport = orchestrator
        val connectStart = SystemClock.elapsedRealtime()
        when (orchestrator.connect(profile, TransportProfileVerificationContext(Instant.now(), userId, deviceId, keyPair.publicKey.toBase64(), 0L))) {
            SharedTunConnectState.ConnectedAwg, SharedTunConnectState.ConnectedReality -> {
                connectedAtElapsedRealtimeMillis = SystemClock.elapsedRealtime()
                // Only a single unambiguous catalog match supplies display details.
                val server = mutableState.value.serverCatalog.singleOrNull { it.id == profile.profile.serverId && it.available }
                // Time from the start of the orchestrator connect to confirmation. It is clamped
                // to Int.MAX_VALUE for the latency field, so an unusually long wait cannot
                // overflow the conversion.
                val elapsed = connectedAtElapsedRealtimeMillis - connectStart
                mutableState.value = mutableState.value.copy(
                    connectionState = KonnConnectionState.Connected,
                    selectedServer = KonnServerSummary(profile.profile.serverId, server?.displayName ?: profile.profile.serverId, server?.countryCode, elapsed.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()),
                    metrics = metricPolicy.initial(elapsed),
                    errorMessage = null,
                )
                startDualTransportHealthLoop()
            }
            SharedTunConnectState.BlockedCleanupRequired -> {
                // dualTransport is kept here, so a later downAndConfirm can still try to
                // disconnect the orchestrator, and the latch blocks reconnecting until then.
                shutdownUnconfirmed = true
                mutableState.value = mutableState.value.copy(connectionState = KonnConnectionState.Error, errorMessage = SHUTDOWN_UNCONFIRMED_MESSAGE)
            }
            SharedTunConnectState.BlockedSecurity -> {
                // The orchestrator is dropped and the shared service stopped, leaving no dual
                // transport behind after a rejected profile.
                dualTransport = null
                PrivaVioSharedTunnelService.stop(context.applicationContext)
                mutableState.value = mutableState.value.copy(connectionState = KonnConnectionState.Error, errorMessage = "The signed transport profile was rejected.")
            }
            else -> {
                dualTransport = null
                PrivaVioSharedTunnelService.stop(context.applicationContext)
                mutableState.value = mutableState.value.copy(connectionState = KonnConnectionState.Error, errorMessage = TUNNEL_FAILED_MESSAGE)
            }
        }
    }

    /**
     * Result of asking the API about this device's peer. AuthenticationExpired comes only from a
     * 401 or 403, and every other failure becomes Unverified.
     */
    private enum class RemotePeerHealthResult {
        Verified,
        Unverified,
        AuthenticationExpired,
    }

    /**
     * Dual-transport health check. The loop wakes every 15 s and checks API reachability, and it
     * stops once the state leaves Connected.
     */
    private fun startDualTransportHealthLoop() {
        metricsJob?.cancel()
        metricsJob = repositoryScope.launch {
            var missedHealthChecks = 0
            while (isActive && mutableState.value.connectionState == KonnConnectionState.Connected) {
                delay(15_000L)
                // Session seconds are refreshed only on successful checks, so uptime pauses while
                // checks fail.
                if (apiHealthOrFalse()) {
                    missedHealthChecks = 0
                    // uptime is measured from the confirmed connect instant
                    val uptimeSeconds = (SystemClock.elapsedRealtime() - connectedAtElapsedRealtimeMillis) / 1000
                    mutableState.value = mutableState.value.copy(
                        metrics = mutableState.value.metrics.copy(sessionSeconds = uptimeSeconds)
                    )
                } else {
                    missedHealthChecks += 1
                    // Three consecutive failures, about 45 s at this interval, start the
                    // lost-handshake teardown. One success resets the count.
                    if (missedHealthChecks >= 3) {
                        publishLostHandshake()
                        return@launch
                    }
                }
            }
        }
    }

    private fun buildConfig(peer: ProvisionedPeer): Config {
        // Requires a stored private key. ensureKeyPair has already run during enrollment in the
        // same attempt.
        val privateKey = Key.fromBase64(requireNotNull(credentials.devicePrivateKeyBase64))
        val keyPair = KeyPair(privateKey)
        val wgInterface = Interface.Builder()
            .setKeyPair(keyPair)
            .parseAddresses("${peer.assignedVpnIp}/32")
            .parseDnsServers(peer.dns)
            // This is the PrivaVio app package, not the user's whole device.
            .excludeApplication(context.packageName)
            .setJunkPacketCount(peer.jc)
            .setJunkPacketMinSize(peer.jmin)
            .setJunkPacketMaxSize(peer.jmax)
            .setInitPacketJunkSize(peer.s1)
            .setResponsePacketJunkSize(peer.s2)
            .setCookieReplyPacketJunkSize(peer.s3)
            .setTransportPacketJunkSize(peer.s4)
            .setInitPacketMagicHeader(peer.h1)
            .setResponsePacketMagicHeader(peer.h2)
            .setUnderloadPacketMagicHeader(peer.h3)
            .setTransportPacketMagicHeader(peer.h4)
            .build()
        val wgPeer = Peer.Builder()
            .parsePublicKey(peer.serverPublicKey)
            .parseEndpoint("${peer.endpointHost}:${peer.endpointPort}")
            .parseAllowedIPs(peer.allowedIps)
            .setPersistentKeepalive(PERSISTENT_KEEPALIVE_SECONDS)
            .build()
        return Config.Builder()
            .setInterface(wgInterface)
            .addPeer(wgPeer)
            .build()
    }

    // The UI is reported Connected only after the exact server peer has a
    // handshake that is not older than this attempt. Statistics are carried
    // into the Connected state.
    private suspend fun awaitConfirmedHandshake(
        peer: ProvisionedPeer,
        deviceId: Long,
        serverId: String?,
        attemptStartedMillis: Long,
        attemptStartedElapsedRealtimeMillis: Long,
    ) {
        // Statistics are looked up by this key, so only the provisioned server's peer can confirm
        // the attempt.
        val expectedPeer = Key.fromBase64(peer.serverPublicKey)

        // Uses the monotonic clock, so wall-clock changes cannot stretch or shorten the 15-second
        // window. At 100 ms per poll that allows about 150 reads.
        val confirmationDeadline = attemptStartedElapsedRealtimeMillis + HANDSHAKE_TIMEOUT_MS

        while (SystemClock.elapsedRealtime() < confirmationDeadline) {
            val statistics = readPeerStats(expectedPeer)
            // A peer without statistics yet, or with a handshake older than this attempt, keeps
            // the loop polling.
            if (statistics != null &&
                handshakeHealth.confirmsAttempt(statistics.latestHandshakeEpochMillis(), attemptStartedMillis)
            ) {
                connectedAtElapsedRealtimeMillis = SystemClock.elapsedRealtime()
                publishConnected(
                    peerStats = statistics,
                    serverId = serverId,
                    handshakeDurationMillis = connectedAtElapsedRealtimeMillis - attemptStartedElapsedRealtimeMillis,
                )
                // The metrics loop starts from the confirmed handshake epoch, so only later
                // handshakes count as new ones.
                startMetricsLoop(
                    expectedPeer,
                    deviceId,
                    peer.serverId,
                    statistics.latestHandshakeEpochMillis(),
                )
                return
            }
            delay(HANDSHAKE_POLL_INTERVAL_MS)
        }

        Log.w(TAG, "Expected-peer handshake was not confirmed before deadline")
        // On timeout the tunnel comes down before the error is shown. An unconfirmed teardown
        // latches instead and keeps the latch message.
        if (!downAndConfirm()) {
            // The tunnel could not be confirmed as stopped.
            latchShutdownUnconfirmed()
            return
        }
        mutableState.value =
            mutableState.value.copy(
                connectionState = KonnConnectionState.Error,
                errorMessage = HANDSHAKE_TIMEOUT_MESSAGE,
            )
    }

    /**
     * Reads on the IO dispatcher. Callers treat a null result as missing statistics for that key.
     */
    private suspend fun readPeerStats(serverKey: Key): Statistics.PeerStats? =
        withContext(Dispatchers.IO) { PeerStatsReader(serverKey, this@AmneziaWgVpnRepository)() }

    private fun publishConnected(
        peerStats: Statistics.PeerStats,
        serverId: String?,
        handshakeDurationMillis: Long,
    ) {
        // Details come from the catalog only when exactly one available entry matches. Otherwise,
        // and for an automatic choice, the fallback labels below are used.
        val selectedServer = serverId?.let { id ->
            mutableState.value.serverCatalog.singleOrNull { it.id == id && it.available }
        }
        // The latency comes from the handshake duration, and byte counters are then filled from
        // the first confirmed statistics.
        val metrics = metricPolicy.initial(handshakeDurationMillis)

        mutableState.value =
            mutableState.value.copy(
                connectionState = KonnConnectionState.Connected,
                selectedServer =
                    KonnServerSummary(
                        id = serverId ?: "automatic",
                        displayName = selectedServer?.displayName ?: "Automatic (recommended)",
                        countryCode = selectedServer?.countryCode,
                        latencyMs = metrics.latencyMs,
                    ),
                metrics =
                    metrics.copy(
                        downloadedBytes = peerStats.rxBytes(),
                        uploadedBytes = peerStats.txBytes(),
                    ),
                errorMessage = null,
            )
    }

    private suspend fun verifyRemotePeerHealth(
        deviceId: Long,
        expectedServerId: String,
    ): RemotePeerHealthResult =
        try {
            if (api.verifyDeviceVpnHealth(deviceId, expectedServerId)) {
                RemotePeerHealthResult.Verified
            } else {
                RemotePeerHealthResult.Unverified
            }
        } catch (error: ApiException) {
            // 401 and 403 mean the session is no longer accepted.
            if (error.statusCode == 401 || error.statusCode == 403) {
                RemotePeerHealthResult.AuthenticationExpired
            } else {
                RemotePeerHealthResult.Unverified
            }
        } catch (error: Exception) {
            RemotePeerHealthResult.Unverified
        }


    /**
     * AmneziaWG health and metrics loop. Every second it reads peer statistics, tracks when the
     * handshake epoch and downloaded bytes last grew, checks the server about once a minute, and
     * hands all of that to the handshake policy.
     */
    private fun startMetricsLoop(
        serverKey: Key,
        deviceId: Long,
        expectedServerId: String,
        initialHandshakeMillis: Long,
    ) {
        metricsJob?.cancel()
        metricsJob = repositoryScope.launch {
            // The baselines come from the state and handshake published at connect time, so the
            // first sample is compared with those values.
            var previousDownloadedBytes = mutableState.value.metrics.downloadedBytes
            var previousHandshakeEpoch = initialHandshakeMillis
            var lastHandshakeSeenAt = connectedAtElapsedRealtimeMillis
            var lastTrafficAt = connectedAtElapsedRealtimeMillis
            var lastRemoteConfirmedAt: Long? = null
            // Start one poll interval in the past so the first remote check is due immediately.
            var lastRemotePollAt = connectedAtElapsedRealtimeMillis - REMOTE_HEALTH_POLL_INTERVAL_MS
            var missedStatsPolls = 0

            // Asks the server about the peer at most once per minute unless forced.
            suspend fun pollRemoteHealth(force: Boolean): RemotePeerHealthResult? {
                val now = SystemClock.elapsedRealtime()
                // When a check is not yet due it returns null, and callers treat that as no new
                // information.
                if (!force && now - lastRemotePollAt < REMOTE_HEALTH_POLL_INTERVAL_MS) return null
                val result = verifyRemotePeerHealth(deviceId, expectedServerId)
                // Recorded after the call returns, so the next minute is counted from the end of a
                // slow request.
                lastRemotePollAt = SystemClock.elapsedRealtime()
                if (result == RemotePeerHealthResult.Verified) lastRemoteConfirmedAt = lastRemotePollAt
                return result
            }

            while (isActive) {
                delay(METRICS_POLL_INTERVAL_MS)
                // Checked after each delay, so a disconnect or a published error stops the loop
                // within about a second.
                if (mutableState.value.connectionState != KonnConnectionState.Connected) return@launch

                val stats = readPeerStats(serverKey)
                if (stats == null) {
                    missedStatsPolls++
                    if (missedStatsPolls >= MAX_MISSING_STATISTICS_POLLS) {
                        when (pollRemoteHealth(force = lastRemoteConfirmedAt == null)) {
                            RemotePeerHealthResult.AuthenticationExpired -> {
                                recordAuthenticationExpired()
                                publishHealthAuthenticationExpired()
                                return@launch
                            }
                            else -> {
                                val now = SystemClock.elapsedRealtime()
                                val remoteConfirmedAt = lastRemoteConfirmedAt
                                // A server confirmation within the last three minutes keeps the tunnel alive.
                                val hasFreshRemoteConfirmation =
                                    remoteConfirmedAt != null &&
                                        now - remoteConfirmedAt <= REMOTE_HEALTH_GRACE_MS
                                // Example: a confirmation 120,000 ms old is within the 180,000 ms
                                // grace, so the counter resets and the loop keeps waiting without
                                // publishing new metrics.
                                if (hasFreshRemoteConfirmation) {
                                    missedStatsPolls = 0
                                    continue
                                }
                                publishLostHandshake()
                                return@launch
                            }
                        }
                    }
                    // Fewer than three misses in a row are tolerated silently.
                    continue
                }

                val downloadedBytes = stats.rxBytes()
                val uploadedBytes = stats.txBytes()
                val handshakeEpoch = stats.latestHandshakeEpochMillis()
                val measuredAt = SystemClock.elapsedRealtime()

                // Only an advance of the epoch counts as a new handshake. An equal or older value
                // keeps the previous time.
                if (handshakeEpoch > previousHandshakeEpoch) {
                    previousHandshakeEpoch = handshakeEpoch
                    lastHandshakeSeenAt = measuredAt
                }
                // Only downloaded bytes count as traffic, so upload alone does not refresh the
                // traffic time.
                if (downloadedBytes > previousDownloadedBytes) {
                    lastTrafficAt = measuredAt
                }

                when (pollRemoteHealth(force = false)) {
                    RemotePeerHealthResult.AuthenticationExpired -> {
                        recordAuthenticationExpired()
                        publishHealthAuthenticationExpired()
                        return@launch
                    }
                    else -> Unit
                }

                val sampledAt = SystemClock.elapsedRealtime()
                val remoteConfirmedAt = lastRemoteConfirmedAt
                // Long.MAX_VALUE stands for "never confirmed", so the policy sees an age larger
                // than any grace period.
                val elapsedSinceRemoteConfirmation = remoteConfirmedAt?.let { sampledAt - it } ?: Long.MAX_VALUE
                if (!handshakeHealth.isHealthy(
                        previousHandshakeEpoch > 0L,
                        sampledAt - lastHandshakeSeenAt,
                        sampledAt - lastTrafficAt,
                        elapsedSinceRemoteConfirmation,
                    )
                ) {
                    publishLostHandshake()
                    return@launch
                }

                // The state is read again after the suspending calls above. A disconnect or error
                // published meanwhile ends the loop instead of being overwritten with metrics.
                val currentState = mutableState.value
                if (currentState.connectionState != KonnConnectionState.Connected) return@launch
                mutableState.value = currentState.copy(
                    metrics = currentState.metrics.copy(
                        sessionSeconds = (sampledAt - connectedAtElapsedRealtimeMillis) / 1_000,
                        downloadedBytes = downloadedBytes,
                        uploadedBytes = uploadedBytes,
                    ),
                )
                previousDownloadedBytes = downloadedBytes
                missedStatsPolls = 0
            }
        }
    }

    /**
     * Runs through the gate and does nothing unless the state is still Connected, so a teardown
     * that races with a disconnect is skipped.
     */
    private suspend fun publishHealthAuthenticationExpired() {
        operationGate.run {
            if (mutableState.value.connectionState != KonnConnectionState.Connected) return@run
            if (!downAndConfirm()) {
                latchShutdownUnconfirmed(); return@run
            }
            shutdownUnconfirmed = false
            // Called from inside the metrics loop, which returns right after this call, so the
            // handle is only cleared here.
            metricsJob = null
            mutableState.value = mutableState.value.copy(
                connectionState = KonnConnectionState.Error,
                accessRequirement = KonnAccessRequirement.AuthenticationRequired,
                errorMessage = SESSION_EXPIRED_MESSAGE,
            )
        }
    }

    /**
     * Shared by both health loops. It re-checks Connected inside the gate, so a user disconnect
     * that ran first is not replaced by this error.
     */
    private suspend fun publishLostHandshake() {
        operationGate.run {
            if (mutableState.value.connectionState != KonnConnectionState.Connected) {
                return@run
            }
            // Only a confirmed teardown publishes the lost-handshake error;
            // otherwise the shutdown latch is set.
            val teardown = LostHandshakeTeardown(
                downAndConfirm = DownAndConfirmRef(this@AmneziaWgVpnRepository),
                publishLostHandshake = {
                    shutdownUnconfirmed = false
                    metricsJob?.cancel()
                    metricsJob = null
                    mutableState.value = mutableState.value.copy(
                        connectionState = KonnConnectionState.Error,
                        errorMessage = LOST_HANDSHAKE_MESSAGE,
                    )
                },
                latchShutdownUnconfirmed = ShutdownLatchCallback(this@AmneziaWgVpnRepository),
            )
            teardown.run()
        }
    }

    /**
     * Returns true only when the tunnel is confirmed down. With dual transport, a throwing
     * disconnect counts as unconfirmed, and the orchestrator and shared service are released only
     * after a confirmed disconnect.
     */
    internal suspend fun downAndConfirm(): Boolean {
        dualTransport?.let { dual ->
            val confirmed = runCatching { dual.disconnect() }.getOrDefault(false)
            if (confirmed) {
                dualTransport = null
                PrivaVioSharedTunnelService.stop(context.applicationContext)
            }
            return confirmed
        }
        // No dual transport is active: bring the AmneziaWG tunnel down and wait for confirmation.
        val fallback = ConfirmedTunnelShutdown(
            requestDown = { withContext(Dispatchers.IO) { TunnelDownAction(this@AmneziaWgVpnRepository)() } },
            isDown = { withContext(Dispatchers.IO) { TunnelDownCheck(this@AmneziaWgVpnRepository)() } },
            ConfirmDelay(),
            SHUTDOWN_CONFIRM_MAX_CHECKS,
        )
        return fallback.run()
    }

    /**
     * Sets the flag that makes connect refuse and retry redo the teardown. It stops the metrics
     * loop and shows the shutdown-unconfirmed error. Only a later confirmed teardown clears the
     * flag.
     */
    internal fun latchShutdownUnconfirmed() {
        shutdownUnconfirmed = true
        metricsJob?.cancel()
        metricsJob = null
        mutableState.value = mutableState.value.copy(
            connectionState = KonnConnectionState.Error,
            errorMessage = SHUTDOWN_UNCONFIRMED_MESSAGE,
        )
    }

    private companion object {
        const val STALE_HANDSHAKE_AFTER_MS = 5 * 60_000L
        const val TRAFFIC_ACTIVITY_GRACE_MS = 5 * 60_000L
        const val INITIAL_HANDSHAKE_CLOCK_SKEW_MS = 5_000L
        const val REMOTE_HEALTH_POLL_INTERVAL_MS = 60_000L
        /**
         * Three poll intervals, that is 180,000 ms, is the window in which a server confirmation
         * still counts as fresh.
         */
        const val REMOTE_HEALTH_GRACE_MS = 3 * REMOTE_HEALTH_POLL_INTERVAL_MS
        const val METRICS_POLL_INTERVAL_MS = 1_000L
        /**
         * With METRICS_POLL_INTERVAL_MS of one second, this is about three seconds of missing
         * statistics before the server is asked.
         */
        const val MAX_MISSING_STATISTICS_POLLS = 3
        const val HANDSHAKE_POLL_INTERVAL_MS = 100L
        const val HANDSHAKE_TIMEOUT_MS = 15_000L
        const val SHUTDOWN_CONFIRM_POLL_MS = 100L
        const val SHUTDOWN_CONFIRM_MAX_CHECKS = 50 // 5 s ceiling
        const val TUNNEL_NAME = "PrivaVio"
        const val TAG = "AmneziaWgVpnRepository"
        const val CATALOG_FAILED_MESSAGE =
            "Could not load VPN locations. Automatic selection remains available."
        const val NOT_AUTHENTICATED_MESSAGE = "Sign in before starting a secure connection."
        const val PROVISIONING_FAILED_MESSAGE =
            "Could not provision this device. Check your connection and try again."
        const val INVALID_SERVER_MESSAGE =
            "The selected VPN location is unavailable. Choose another location or Automatic."
        const val DEVICE_REVOKED_MESSAGE =
            "This device's access was revoked. Tap Connect again to enroll " +
                "it as a new device."
        const val TUNNEL_FAILED_MESSAGE = "Could not establish the secure tunnel."
        const val HANDSHAKE_TIMEOUT_MESSAGE =
            "Connected to the server but no handshake was confirmed in time."
        const val PERSISTENT_KEEPALIVE_SECONDS = 25
        const val LOST_HANDSHAKE_MESSAGE =
            "The secure tunnel lost its verified server handshake. Traffic remains blocked until you retry or disconnect."
        const val PERMISSION_REQUIRED_MESSAGE =
            "VPN permission required. Open PrivaVio in the system VPN prompt and allow this app, then retry."
        /** Shown when tunnel shutdown could not be confirmed. */
        const val SHUTDOWN_UNCONFIRMED_MESSAGE =
            "PrivaVio could not confirm tunnel shutdown. Reconnect is blocked; retry cleanup or restart the device."
        const val STARTUP_RECONCILE_FAILED_MESSAGE =
            "Could not verify the previous VPN session. Restart the device before reconnecting."
        const val SESSION_EXPIRED_MESSAGE =
            "Your session expired. Sign in again to reconnect."
    }
}
