package com.privavio.app.data

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.privavio.app.data.net.ApiException
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.ProvisionedPeer
import com.privavio.app.data.net.SecureCredentialStore
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnServerSummary
import com.privavio.domain.KonnVpnRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.Interface
import org.amnezia.awg.config.Peer
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair

/**
 * Publishes all connection state through mutableState. Every lateinit field must be assigned
 * before any method here runs, or Kotlin throws UninitializedPropertyAccessException.
 */
class AmneziaWgVpnRepository : KonnVpnRepository {
    private val mutableState = MutableStateFlow(KonnHomeState())

    private lateinit var repositoryScope: CoroutineScope

    private lateinit var context: Context

    private lateinit var credentials: SecureCredentialStore

    private lateinit var api: PrivaVioApiClient

    private lateinit var handshakeHealth: HandshakeHealthPolicy

    private lateinit var metricPolicy: ConnectionMetricPolicy

    private var metricsJob: Job? = null

    private var connectedAtElapsedRealtimeMillis: Long = 0

    private enum class RemotePeerHealthResult {
        Verified,
        Unverified,
        AuthenticationExpired,
    }

    private fun startDualTransportHealthLoop() {
        // Cancels the earlier loop so that only one health loop ever updates the state.
        metricsJob?.cancel()
        metricsJob = repositoryScope.launch {
            var missedHealthChecks = 0
            // The loop also ends once the state leaves Connected, because the state is checked
            // before every wait.
            while (isActive && mutableState.value.connectionState == KonnConnectionState.Connected) {
                delay(15_000L)
                val api = apiHealthOrFalse()
                if (api) {
                    missedHealthChecks = 0
                    // uptime is measured from the confirmed connect instant
                    val uptimeSeconds = (SystemClock.elapsedRealtime() - connectedAtElapsedRealtimeMillis) / 1000
                    mutableState.value = mutableState.value.copy(
                        metrics = mutableState.value.metrics.copy(uptimeSeconds = uptimeSeconds)
                    )
                } else {
                    missedHealthChecks += 1
                    // The counter resets on every success, so this needs three misses in a row,
                    // about 45 seconds at a 15 second period.
                    if (missedHealthChecks >= 3) {
                        publishLostHandshake()
                        return@launch
                    }
                }
            }
        }
    }

    private fun buildConfig(peer: ProvisionedPeer): Config {
        // requireNotNull throws IllegalArgumentException when no device private key is stored.
        val privateKey = Key.fromBase64(requireNotNull(credentials.getDevicePrivateKeyBase64()))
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
            .setPersistentKeepalive(25)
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
        val expectedPeer = Key.fromBase64(peer.serverPublicKey)

        // Uses elapsedRealtime, so changes to the wall clock cannot stretch or shorten this. The
        // 15 seconds count from the attempt start, not from this call.
        val confirmationDeadline = attemptStartedElapsedRealtimeMillis + 15_000L

        while (SystemClock.elapsedRealtime() < confirmationDeadline) {
            val statistics = readPeerStats(expectedPeer)
            // The handshake time is wall-clock epoch millis, so it is compared with the wall-clock
            // attempt start, not the elapsed-realtime one.
            if (statistics != null &&
                handshakeHealth.confirmsAttempt(statistics.latestHandshakeEpochMillis(), attemptStartedMillis)
            ) {
                // Set before publishing, so the handshake duration and the uptime base share one
                // instant.
                connectedAtElapsedRealtimeMillis = SystemClock.elapsedRealtime()
                publishConnected(
                    peerStats = statistics,
                    serverId = serverId,
                    handshakeDurationMillis = connectedAtElapsedRealtimeMillis - attemptStartedElapsedRealtimeMillis,
                )
                startMetricsLoop(
                    expectedPeer,
                    deviceId,
                    peer.serverId,
                    statistics.latestHandshakeEpochMillis(),
                )
                return
            }
            // Polls every 100 ms, which is at most about 150 reads inside the deadline.
            delay(100L)
        }

        Log.w("AmneziaWgVpnRepository", "Expected-peer handshake was not confirmed before deadline")
        // Error is published only after the tunnel is confirmed down.
        if (!downAndConfirm()) {
            // The tunnel could not be confirmed as stopped.
            latchShutdownUnconfirmed()
            return
        }
        mutableState.value =
            mutableState.value.copy(
                connectionState = KonnConnectionState.Error,
                errorMessage = "Connected to the server but no handshake was confirmed in time.",
            )
    }

    /**
     * Statistics are read on the IO dispatcher, off the caller's thread.
     */
    private suspend fun readPeerStats(serverKey: Key): Statistics.PeerStats? =
        withContext(Dispatchers.IO) { readPeerStatsOnIo(serverKey, this@AmneziaWgVpnRepository) }

    private fun publishConnected(
        peerStats: Statistics.PeerStats,
        serverId: String?,
        handshakeDurationMillis: Long,
    ) {
        // Null when the id is absent, unavailable or listed twice. The summary then shows the
        // automatic name and no country.
        val selectedServer = serverId?.let { id ->
            mutableState.value.serverCatalog.singleOrNull { it.id == id && it.available }
        }
        val metrics = metricPolicy.initial(handshakeDurationMillis)

        // The rx and tx counters from the confirming statistics replace the initial metric values.
        mutableState.value =
            mutableState.value.copy(
                connectionState = KonnConnectionState.Connected,
                serverSummary =
                    KonnServerSummary(
                        id = serverId ?: "automatic",
                        name = selectedServer?.displayName ?: "Automatic (recommended)",
                        countryCode = selectedServer?.countryCode,
                        latencyMs = metrics.latencyMs,
                    ),
                metrics =
                    metrics.copy(
                        rxBytes = peerStats.rxBytes,
                        txBytes = peerStats.txBytes,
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

}
