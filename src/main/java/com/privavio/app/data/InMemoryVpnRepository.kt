package com.privavio.app.data

import com.privavio.domain.KonnConnectionMetrics
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnServerSummary
import com.privavio.domain.KonnVpnRepository
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Test hooks: beforeConnectedPublication runs outside the lock after the simulated delay, and
 * beforeTerminalCommit runs inside it.
 */
class InMemoryVpnRepository(
    private val beforeConnectedPublication: suspend () -> Unit = {},
    /** Runs under the state lock just before the terminal generation check. No-op by default. */
    private val beforeTerminalCommit: () -> Unit = {},
) : KonnVpnRepository {
    private val mutableState = MutableStateFlow(KonnHomeState())
    override val state: StateFlow<KonnHomeState> = mutableState.asStateFlow()

    // Monotonic command generation. connect / disconnect / cancel advance it, so an in-flight
    // connect() whose generation is superseded discards its pending Connected result instead
    // of resurrecting a stopped session. The generation check and the terminal publication
    // happen together under `stateLock`.
    private var generation = 0L
    private val stateLock = Any()

    override suspend fun connect() {
        // Publish Connecting and capture this command's generation atomically.
        val commandGeneration = synchronized(stateLock) {
            generation += 1
            mutableState.value = mutableState.value.copy(
                connectionState = KonnConnectionState.Connecting,
                errorMessage = null,
            )
            generation
        }
        // Completes with whether this command was still current when it reached the commit.
        val commandProven = CompletableDeferred<Boolean>(coroutineContext[Job])

        val committed = try {
            // Cancellation during this delay lands in the catch below.
            delay(700)
            // Runs without the lock, so disconnect() or cancel() can advance the generation before
            // the check below.
            beforeConnectedPublication()
            synchronized(stateLock) {
                beforeTerminalCommit()
                val isCurrent = generation == commandGeneration
                // complete() returns false if the caller was already cancelled. In that case
                // Connected is skipped even when this command's generation is still current.
                if (commandProven.complete(isCurrent) && isCurrent) {
                    mutableState.value = mutableState.value.copy(
                        connectionState = KonnConnectionState.Connected,
                        selectedServer = KonnServerSummary(
                            id = "demo",
                            displayName = "Demo gateway",
                            latencyMs = 24,
                        ),
                        metrics = KonnConnectionMetrics(
                            latencyMs = 24,
                            routeQualityPercent = 97,
                            sessionSeconds = 1,
                            latencySamples = listOf(28f, 25f, 27f, 24f, 24f),
                            qualitySamples = listOf(92f, 94f, 96f, 97f, 97f),
                        ),
                    )
                }
            }
            // Returns whether Connected was published, or throws if the deferred was cancelled
            // with the caller.
            commandProven.await()
        } catch (t: Throwable) {
            // Failed or cancelled: fall back to Disconnected unless a newer command took over.
            synchronized(stateLock) {
                if (generation == commandGeneration) {
                    // Advancing the generation here means no later check against this command's
                    // generation can succeed.
                    generation += 1
                    mutableState.value = mutableState.value.copy(
                        connectionState = KonnConnectionState.Disconnected,
                    )
                }
            }
            // Rethrow so the caller still sees its cancellation or failure.
            throw t
        }

        if (!committed) {
            synchronized(stateLock) {
                if (generation == commandGeneration) {
                    generation += 1
                    mutableState.value = mutableState.value.copy(
                        connectionState = KonnConnectionState.Disconnected,
                    )
                }
            }
        }
    }

    override suspend fun disconnect() {
        // Disconnect ends the session outright: it advances the generation and resets the
        // whole state, keeping only the smart-route preference.
        synchronized(stateLock) {
            generation += 1
            // Everything except smartRouteEnabled goes back to KonnHomeState defaults, including
            // selectedServer and metrics.
            mutableState.value = KonnHomeState(smartRouteEnabled = mutableState.value.smartRouteEnabled)
        }
    }

    override suspend fun cancel() {
        // Invalidate any in-flight connect() so its eventual result cannot flip us back to a
        // connected state after the cancel. Only the connection state is changed.
        synchronized(stateLock) {
            generation += 1
            mutableState.value = mutableState.value.copy(
                connectionState = KonnConnectionState.Disconnected,
            )
        }
    }

    override suspend fun retry() {
        // connect() itself advances the generation and re-publishes Connecting.
        connect()
    }

    override fun setSmartRoute(enabled: Boolean) {
        // Under the lock so this copy cannot overwrite a concurrent state change.
        synchronized(stateLock) {
            mutableState.value = mutableState.value.copy(smartRouteEnabled = enabled)
        }
    }
}
