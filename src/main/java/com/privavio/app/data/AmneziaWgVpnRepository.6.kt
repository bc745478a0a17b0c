package com.privavio.app.data

import android.os.SystemClock
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnVpnRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.amnezia.awg.crypto.Key

internal class AmneziaWgVpnRepository(
    private val repositoryScope: CoroutineScope,
    private val handshakeHealth: HandshakeHealthPolicy,
) : KonnVpnRepository {
    private val mutableState = MutableStateFlow(KonnHomeState())

    private var connectedAtElapsedRealtimeMillis = 0L

    private var metricsJob: Job? = null

    private enum class RemotePeerHealthResult {
        Verified,
        Unverified,
        AuthenticationExpired,
    }

    /**
     * Runs a once-per-second loop that publishes traffic metrics while the state stays Connected.
     * It ends the connection when the handshake, traffic or server checks show the peer is gone.
     */
    private fun startMetricsLoop(
        serverKey: Key,
        deviceId: Long,
        expectedServerId: String,
        initialHandshakeMillis: Long,
    ) {
        // Cancel any earlier loop so only one loop ever writes metrics or publishes a loss.
        metricsJob?.cancel()
        metricsJob = repositoryScope.launch {
            var previousDownloadedBytes = mutableState.value.metrics.downloadedBytes
            var previousHandshakeEpoch = initialHandshakeMillis
            var lastHandshakeSeenAt = connectedAtElapsedRealtimeMillis
            var lastTrafficAt = connectedAtElapsedRealtimeMillis
            var lastRemoteConfirmedAt: Long? = null
            // Start one poll interval in the past so the first remote check is due immediately.
            var lastRemotePollAt = connectedAtElapsedRealtimeMillis - 60_000L
            var missedStatsPolls = 0

            // Asks the server about the peer at most once per minute unless forced.
            suspend fun pollRemoteHealth(force: Boolean): RemotePeerHealthResult? {
                val now = SystemClock.elapsedRealtime()
                if (!force && now - lastRemotePollAt < 60_000L) return null
                val result = verifyRemotePeerHealth(deviceId, expectedServerId)
                // Stamped after the call returns, so a slow server check still waits a full minute
                // before the next one.
                lastRemotePollAt = SystemClock.elapsedRealtime()
                if (result == RemotePeerHealthResult.Verified) lastRemoteConfirmedAt = lastRemotePollAt
                return result
            }

            while (isActive) {
                delay(1_000L)
                // Another path may have left Connected. The loop then just ends without publishing
                // anything.
                if (mutableState.value.connectionState != KonnConnectionState.Connected) return@launch

                val stats = readPeerStats(serverKey)
                if (stats == null) {
                    missedStatsPolls++
                    if (missedStatsPolls >= 3) {
                        // Bypass the one-minute limit only while the server has never confirmed
                        // the peer.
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
                                        now - remoteConfirmedAt <= 180_000L
                                if (hasFreshRemoteConfirmation) {
                                    // Start the miss count over, so three more missing reads are
                                    // needed before the server is asked again.
                                    missedStatsPolls = 0
                                    continue
                                }
                                publishLostHandshake()
                                return@launch
                            }
                        }
                    }
                    continue
                }

                val downloadedBytes = stats.rxBytes()
                val uploadedBytes = stats.txBytes()
                val handshakeEpoch = stats.latestHandshakeEpochMillis()
                val measuredAt = SystemClock.elapsedRealtime()

                // Only a strictly newer handshake counts. Re-reading the initial handshake does
                // not refresh lastHandshakeSeenAt.
                if (handshakeEpoch > previousHandshakeEpoch) {
                    previousHandshakeEpoch = handshakeEpoch
                    lastHandshakeSeenAt = measuredAt
                }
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
                // With no confirmation yet, Long.MAX_VALUE makes the policy treat the server
                // signal as infinitely stale.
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

                val currentState = mutableState.value
                // Check the state again because the server check may have suspended while the
                // state changed.
                if (currentState.connectionState != KonnConnectionState.Connected) return@launch
                val currentMetrics = currentState.metrics
                mutableState.value = currentState.copy(
                    metrics = currentMetrics.copy(
                        uptimeSeconds = (sampledAt - connectedAtElapsedRealtimeMillis) / 1_000,
                        downloadedBytes = downloadedBytes,
                        uploadedBytes = uploadedBytes,
                    ),
                )
                previousDownloadedBytes = downloadedBytes
                missedStatsPolls = 0
            }
        }
    }

}
