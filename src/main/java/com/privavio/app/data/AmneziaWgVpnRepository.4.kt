package com.privavio.app.data

import android.content.Context
import android.os.SystemClock
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.ProvisionedPeer
import com.privavio.app.data.net.parseSignedTransportProfile
import com.privavio.app.data.transport.AndroidTransportProfileReplayAuthority
import com.privavio.app.data.transport.InstalledTransportProfileTrust
import com.privavio.app.data.transport.PrivaVioSharedTunnelService
import com.privavio.app.data.transport.RealityPathVerifier
import com.privavio.app.data.transport.SharedTunConnectState
import com.privavio.app.data.transport.SharedTunRealityOrchestrator
import com.privavio.app.data.transport.TransportProfileVerificationContext
import com.privavio.app.data.xray.EmbeddedXrayRealityComposition
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnServerSummary
import com.privavio.domain.KonnVpnRepository
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject

class AmneziaWgVpnRepository private constructor(private val context: Context) : KonnVpnRepository {

    private val api: PrivaVioApiClient = ProductionConfig.apiClient(context)
    private val metricPolicy = ConnectionMetricPolicy()

    private var connectedAtElapsedRealtimeMillis = 0L

    /**
     * Volatile so a reference swapped on one thread is seen by others without locking.
     */
    @Volatile
    private var dualTransport: SharedTunRealityOrchestrator? = null

    @Volatile
    private var shutdownUnconfirmed = false

    private val mutableState = MutableStateFlow(
        KonnHomeState(
            connectionState = KonnConnectionState.Disconnected,
            errorMessage = null,
            metric = metricPolicy.initial(null),
            serverCatalog = emptyList(),
            recentServerIds = emptyList(),
        ),
    )

    override val state: StateFlow<KonnHomeState> = mutableState.asStateFlow()

    private suspend fun recordDiagnostic(deviceId: Long, attemptId: String?, sequence: Int, serverId: String?, transport: String?, stage: String?, outcome: String?, errorCode: String?, startedElapsedRealtime: Long) {
        try {
            // Duration uses the monotonic clock, so wall-clock changes during an attempt cannot
            // make it negative or jump.
            api.recordTransportDiagnostic(deviceId, attemptId, sequence, serverId, transport, stage, outcome, errorCode, SystemClock.elapsedRealtime() - startedElapsedRealtime, "1.2.0-private-beta.1")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Diagnostics are best-effort; failures are ignored.
        }
    }
    private suspend fun apiHealthOrFalse(): Boolean = try {
        api.verifyPublicHealth()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure of the health call counts as unhealthy rather than propagating.
        false
    }

    private suspend fun connectSignedDualTransport(peer: ProvisionedPeer, deviceId: Long, selectedServerId: String?) {
        // Throws if the peer carries no signed profile.
        val profile = parseSignedTransportProfile(JSONObject(requireNotNull(peer.signedTransportProfileJson)))
        // Each require throws IllegalArgumentException before any key, service or orchestrator
        // work starts if the profile is bound to another device or server.
        require(profile.profile.deviceId == deviceId)
        require(profile.profile.serverId == peer.serverId)
        // A null selection accepts whatever server was provisioned.
        require(selectedServerId == null || profile.profile.serverId == selectedServerId)
        val keyPair: KeyPair = ensureKeyPair()
        val userId = api.getCurrentUserId()
        val tunnelService = PrivaVioSharedTunnelService.acquire(context.applicationContext)
        val health: RealityPathVerifier = ConnectSignedDualTransportPathVerifier(this)
        val trust = InstalledTransportProfileTrust.verifier()
        val orchestrator = EmbeddedXrayRealityComposition.createOrchestrator(
            tunnelService,
            trust,
            AndroidTransportProfileReplayAuthority(context.applicationContext),
            { keyPair.privateKey.toBase64() },
            health,
            health,
        )
        // Stored before connect, so the field points at this orchestrator while the attempt is
        // still running.
        dualTransport = orchestrator
        val connectStart = SystemClock.elapsedRealtime()
        val state = orchestrator.connect(profile, TransportProfileVerificationContext(Instant.now(), userId, deviceId, keyPair.publicKey.toBase64(), 0L))
        when (state) {
            SharedTunConnectState.ConnectedAwg, SharedTunConnectState.ConnectedReality -> {
                // Recorded on the monotonic clock, so connect latency is this minus connectStart.
                connectedAtElapsedRealtimeMillis = SystemClock.elapsedRealtime()
                // Only a single unambiguous catalog match supplies display details.
                val server = mutableState.value.serverCatalog.singleOrNull { it.id == profile.profile.serverId && it.available }
                val elapsed = connectedAtElapsedRealtimeMillis - connectStart
                mutableState.value = mutableState.value.copy(
                    connectionState = KonnConnectionState.Connected,
                    server = KonnServerSummary(profile.profile.serverId, server?.displayName ?: profile.profile.serverId, server?.countryCode, elapsed.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()),
                    metric = metricPolicy.initial(elapsed),
                    errorMessage = null,
                )
                startDualTransportHealthLoop()
            }
            SharedTunConnectState.BlockedCleanupRequired -> {
                // Unlike the other failures, the orchestrator and tunnel service are kept here,
                // and the flag records that shutdown was never confirmed.
                shutdownUnconfirmed = true
                mutableState.value = mutableState.value.copy(connectionState = KonnConnectionState.Error, errorMessage = "PrivaVio could not confirm tunnel shutdown. Reconnect is blocked; retry cleanup or restart the device.")
            }
            SharedTunConnectState.BlockedSecurity -> {
                // Rejected and unknown outcomes drop the orchestrator and stop the shared service,
                // leaving nothing running.
                dualTransport = null
                PrivaVioSharedTunnelService.stop(context.applicationContext)
                mutableState.value = mutableState.value.copy(connectionState = KonnConnectionState.Error, errorMessage = "The signed transport profile was rejected.")
            }
            else -> {
                dualTransport = null
                PrivaVioSharedTunnelService.stop(context.applicationContext)
                mutableState.value = mutableState.value.copy(connectionState = KonnConnectionState.Error, errorMessage = "Could not establish the secure tunnel.")
            }
        }
    }

    private companion object

}
