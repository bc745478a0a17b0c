/*
 * Drives MeasuringVpnOrchestrator with two fake engines, one for AmneziaWG and one for VLESS
 * REALITY. Each fake records the stages it is asked to measure and counts its stop calls. The
 * first test checks when a failed AWG attempt falls back to REALITY and which blocked state each
 * failure gives. The second test holds AWG inside measure so that disconnect can cancel a connect
 * that is still running. It then checks that a later connect and disconnect stop the connected
 * engine.
 */
package com.privavio.domain.transport

import com.privavio.domain.transport.OrchestratorState.BlockedNoTransport
import com.privavio.domain.transport.OrchestratorState.BlockedSecurity
import com.privavio.domain.transport.OrchestratorState.BlockedUnknown
import com.privavio.domain.transport.OrchestratorState.Connected
import com.privavio.domain.transport.TransportFailure.UdpTimeout
import com.privavio.domain.transport.TransportFallbackMode.AwgOnly
import com.privavio.domain.transport.TransportFallbackMode.AwgThenVlessReality
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeasuringVpnOrchestratorTest {
    /** Reports [failure] at PeerAuthenticated; each measure first waits on [gate] when one is set. */
    private class Engine(override val transportId: String, override val kind: TransportKind, val failure: TransportFailure?) : TransportEngine {
        override val security = TransportSecurity.Encrypted
        /**
         * Each stage is recorded before the gate is awaited, so a non-empty list shows that a
         * connect has reached the engine even while it is held. Its size gives the number of
         * stages the orchestrator asked for.
         */
        val measured = mutableListOf<MeasurementStage>()
        var stops = 0
        /**
         * While this is set and not completed, every measure suspends. The disconnect test never
         * completes it, so the connect can end only by being cancelled.
         */
        var gate: CompletableDeferred<Unit>? = null

        override suspend fun measure(profile: TransportProfile, stage: MeasurementStage): StageMeasurement {
            measured += stage
            gate?.await()
            // Only the PeerAuthenticated stage reports the configured failure; every other stage
            // passes.
            return StageMeasurement(stage, failure.takeIf { stage == MeasurementStage.PeerAuthenticated })
        }

        override suspend fun stop() { stops++ }
    }

    private fun profile(mode: TransportFallbackMode = AwgThenVlessReality) = TransportProfile("profile-1", "helsinki", mode)

    /** Connects with [awgFailure] and [realityFailure]; gives the result, what was selected, AWG stops and REALITY's stages. */
    private fun connect(awgFailure: TransportFailure?, realityFailure: TransportFailure? = null, mode: TransportFallbackMode = AwgThenVlessReality) = runBlocking {
        val awg = Engine("awg", TransportKind.AmneziaWg, awgFailure)
        val reality = Engine("reality", TransportKind.VlessReality, realityFailure)
        val result = MeasuringVpnOrchestrator(listOf(awg, reality)).connect(profile(mode))
        // Packing state, selected transport id, AWG stop count and REALITY stage count into one
        // list lets each case be checked with a single assertEquals.
        listOf(result.state, result.selectedTransportId, awg.stops, reality.measured.size)
    }

    @Test
    fun awgFirstAndRealityOnlyAfterRetryableNetworkFailures() {
        // When AWG succeeds, AWG is never stopped and REALITY is never measured.
        assertEquals(listOf(Connected, "awg", 0, 0), connect(null))
        // A UdpTimeout on AWG stops AWG once, and REALITY then goes through every MeasurementStage
        // entry.
        assertEquals(listOf(Connected, "reality", 1, MeasurementStage.entries.size), connect(UdpTimeout))
        // When REALITY fails too, with TlsTimeout, no transport is selected and only three REALITY
        // stages have been asked for.
        assertEquals(listOf(BlockedNoTransport, null, 1, 3), connect(UdpTimeout, TransportFailure.TlsTimeout))
        // No fallback for AWG-only profiles, security failures or failures outside the retryable set.
        assertEquals(listOf(BlockedNoTransport, null, 1, 0), connect(UdpTimeout, mode = AwgOnly))
        // An authentication rejection gives BlockedSecurity and an Unknown failure gives
        // BlockedUnknown. AWG is still stopped once in each case.
        assertEquals(listOf(BlockedSecurity, null, 1, 0), connect(TransportFailure.AuthenticationRejected))
        assertEquals(listOf(BlockedUnknown, null, 1, 0), connect(TransportFailure.Unknown))
    }

    @Test
    fun disconnectCancelsAConnectInFlightAndStopsTheConnectedEngine() = runBlocking<Unit> {
        // The gate is set before connect starts, so AWG's first measure suspends and holds the
        // connect open.
        val awg = Engine("awg", TransportKind.AmneziaWg, null).apply { gate = CompletableDeferred() }
        val orchestrator = MeasuringVpnOrchestrator(listOf(awg, Engine("reality", TransportKind.VlessReality, null)))
        val connecting = async { orchestrator.connect(profile()) }
        // Yields until AWG has recorded its first stage, so that disconnect arrives while connect
        // is suspended in measure. The timeout fails the test instead of hanging if the connect
        // never starts.
        withTimeout(5_000) { while (awg.measured.isEmpty()) yield() }
        orchestrator.disconnect()
        // On the JVM, kotlinx's CancellationException is
        // java.util.concurrent.CancellationException, which is what awaiting the cancelled connect
        // throws.
        assertTrue(runCatching { connecting.await() }.exceptionOrNull() is java.util.concurrent.CancellationException)
        // Cancelling the in-flight connect still stopped AWG exactly once.
        assertEquals(1, awg.stops)

        // Clearing the gate makes measure return at once, so this connect completes.
        awg.gate = null
        assertEquals(Connected, orchestrator.connect(profile()).state)
        orchestrator.disconnect()
        // The count rises from 1 to 2 because disconnect stops the engine that had connected.
        assertEquals(2, awg.stops)
    }
}
