package com.privavio.app.data

import android.content.Context
import android.content.Intent
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.SecureCredentialStore
import com.privavio.app.data.transport.PrivaVioSharedTunnelService
import com.privavio.app.data.transport.SharedTunRealityOrchestrator
import com.privavio.domain.KonnConnectionMetrics
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnVpnRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel

class AmneziaWgVpnRepository(
    private val context: Context,
    baseUrl: String? = null,
    private val requestVpnPermission: (suspend (Intent) -> Boolean)? = null,
) : KonnVpnRepository {

    private val credentials = SecureCredentialStore(context)
    private val api = baseUrl?.let { PrivaVioApiClient(credentials, it) } ?: PrivaVioApiClient(credentials)
    /**
     * The native backend is created on first use, never at construction.
     */
    private val backend: Backend by lazy { GoBackend(context.applicationContext, NoopTunnelActionHandler()) }
    /**
     * With SupervisorJob, one failed launch (such as a shutdown attempt) does not cancel the other
     * jobs in this scope.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val operationGate = VpnOperationGate()
    private val handshakeHealth = HandshakeHealthPolicy(
        initialGraceMs = INITIAL_HANDSHAKE_CLOCK_SKEW_MS,
        staleHandshakeMs = STALE_HANDSHAKE_AFTER_MS,
        trafficActivityGraceMs = TRAFFIC_ACTIVITY_GRACE_MS,
        remoteHealthGraceMs = REMOTE_HEALTH_GRACE_MS,
    )
    private val metricPolicy = ConnectionMetricPolicy()
    private val authenticationExpiry = AuthenticationExpiryLatch()
    /**
     * State callbacks are ignored; tunnel state is read by calling backend.getState.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME

        override fun onStateChange(newState: Tunnel.State) = Unit
    }
    /**
     * Starting in Reconnecting keeps connect() refused until the startup reconciler replaces this
     * state.
     */
    private val mutableState = MutableStateFlow(
        KonnHomeState(
            connectionState = KonnConnectionState.Reconnecting,
            accessRequirement = initialAccessRequirement(),
        ),
    )
    override val state: StateFlow<KonnHomeState> = mutableState.asStateFlow()

    /** Resolves a tunnel left behind by a previous run before new connections are allowed. */
    private val startupReconciler = StartupTunnelReconciler(
        { withContext(Dispatchers.IO) { backend.getState(tunnel) == Tunnel.State.UP } },
        {
            // check throws when shutdown is not confirmed, which leaves the flag untouched and
            // keeps reconnects blocked.
            check(downAndConfirm()) { "Tunnel shutdown was not confirmed" }
            shutdownUnconfirmed = false
        },
        { resolved ->
            mutableState.value = mutableState.value.copy(
                connectionState = resolved,
                connectedServer = null,
                metrics = KonnConnectionMetrics(),
                errorMessage = if (resolved == KonnConnectionState.Error) STARTUP_RECONCILE_FAILED_MESSAGE else null,
            )
        },
        ::initialAccessRequirement,
    )

    private var connectedAtElapsedRealtimeMillis = 0L
    /**
     * Read from the service lifecycle listener, which may run on another thread.
     */
    @Volatile private var dualTransport: SharedTunRealityOrchestrator? = null
    private var metricsJob: Job? = null
    /** True while tunnel shutdown is unconfirmed; blocks new connections. */
    @Volatile private var shutdownUnconfirmed = false

    init {
        // The shared tunnel service stopped while the dual transport was active.
        PrivaVioSharedTunnelService.setLifecycleListener {
            if (dualTransport != null) {
                // The flag is set first, so connect() is refused before the state change and the
                // shutdown attempt below.
                shutdownUnconfirmed = true
                metricsJob?.cancel()
                metricsJob = null
                mutableState.value = mutableState.value.copy(
                    connectionState = KonnConnectionState.Error,
                    errorMessage = SHUTDOWN_UNCONFIRMED_MESSAGE,
                )
                repositoryScope.launch {
                    // An unconfirmed shutdown leaves the flag set and the Error state in place
                    // until a later confirmation.
                    if (downAndConfirm()) shutdownUnconfirmed = false
                }
            }
        }
        // Reconciliation holds the same gate as connect, so a new connection cannot run alongside
        // it.
        repositoryScope.launch { operationGate.run { startupReconciler.reconcile() } }
    }

    /**
     * Connect runs only through the gate, and only when no shutdown is pending and no connection
     * is under way. The initial Reconnecting state also rejects it until startup reconciliation
     * has published a resolved state.
     */
    override suspend fun connect() { operationGate.runIf({ !shutdownUnconfirmed && mutableState.value.connectionState !in setOf(KonnConnectionState.Connecting, KonnConnectionState.Connected, KonnConnectionState.Reconnecting) }) { connectLocked() } }

    private companion object {
        /**
         * 5 × 60 000 = 300 000 ms (5 minutes).
         */
        const val STALE_HANDSHAKE_AFTER_MS = 5 * 60_000L
        const val TRAFFIC_ACTIVITY_GRACE_MS = 5 * 60_000L
        const val INITIAL_HANDSHAKE_CLOCK_SKEW_MS = 5_000L
        const val REMOTE_HEALTH_POLL_INTERVAL_MS = 60_000L
        /**
         * Three missed health polls: 3 × 60 000 = 180 000 ms.
         */
        const val REMOTE_HEALTH_GRACE_MS = 3 * REMOTE_HEALTH_POLL_INTERVAL_MS
        const val METRICS_POLL_INTERVAL_MS = 1_000L
        const val MAX_MISSING_STATISTICS_POLLS = 3
        const val HANDSHAKE_POLL_INTERVAL_MS = 100L
        const val HANDSHAKE_TIMEOUT_MS = 15_000L
        const val SHUTDOWN_CONFIRM_POLL_MS = 100L
        /**
         * 50 checks × 100 ms = 5 000 ms.
         */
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
