/*
 * Runs SharedTunRealityOrchestrator end to end under Robolectric: profile verification, a replay
 * check, a blocking TUN, the AWG engine, then the REALITY engine over an Xray runtime and a dialer
 * boundary. connect builds a new orchestrator on each call and returns it with the state from its
 * first connect. Each call can set the AWG verifier's result, the native bridge, the replay
 * authority and the timeout. The TUN, duplicator, runtime and boundary are fields shared by every
 * orchestrator in a test, so their state after disconnect shows what the last run released.
 */
package com.privavio.app.data.transport

import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import com.privavio.app.data.transport.SharedTunConnectState.BlockedCleanupRequired
import com.privavio.app.data.transport.SharedTunConnectState.BlockedSecurity
import com.privavio.app.data.transport.SharedTunConnectState.BlockedUnknown
import com.privavio.app.data.transport.SharedTunConnectState.ConnectedAwg
import com.privavio.app.data.transport.SharedTunConnectState.ConnectedReality
import com.privavio.app.data.xray.DialerProtectedNetworkBoundary
import com.privavio.app.data.xray.EmbeddedXrayNativeBridge
import com.privavio.app.data.xray.SwitchableXrayDialerController
import com.privavio.app.data.xray.TypedXrayRuntime
import com.privavio.domain.transport.MeasurementStage
import com.privavio.domain.transport.TransportFailure
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * EmbeddedXrayRealityComposition's parts with a pinned test key: AWG engine on the AWG stand-in,
 * REALITY through the Xray core stand-in, dialer boundary on the shared tunnel service. Handed in
 * is only what Robolectric can't give: the TUN (Builder.establish), the fd duplicate
 * (ParcelFileDescriptor.fromFd) and socket protection (VpnService.protect answers false).
 */
@RunWith(RobolectricTestRunner::class)
class SharedTunRealityOrchestratorTest {
    /**
     * A real service created by Robolectric; it backs the dialer boundary and the AWG profile
     * serializer, and supplies the cache directory.
     */
    private val service = Robolectric.buildService(PrivaVioSharedTunnelService::class.java).create().get()
    private val dialer = SwitchableXrayDialerController()
    /**
     * Registers the same controller the boundary below is built over, so the runtime and boundary
     * share one dialer.
     */
    private val runtime = TypedXrayRuntime(EmbeddedXrayNativeBridge).apply { registerDialerController(dialer) }
    private val boundary = DialerProtectedNetworkBoundary(service, dialer)
    private val envelope = SignedProfileFixture.sign(SignedProfileFixture.body())
    /**
     * One TUN object reused by every orchestrator: establishBlockingTun reopens it and close only
     * clears isOpen, so tests read isOpen to see whether a run closed the tunnel.
     */
    private val tun = object : SharedTun {
        override val fileDescriptor = 42
        override var isOpen = true
        override suspend fun close() { isOpen = false }
    }
    private val duplicator = object : TunFdDuplicator {
        override fun duplicate(originalFd: Int) = object : DuplicatedTunFd {
            override val fd = originalFd + 100
            override fun detach() = Unit
            override fun close() = Unit
        }
    }

    /** The AWG stand-in, except that while stuck turnOff is lost, so a stop stays unconfirmed. */
    private class StuckableBridge(var stuck: Boolean) : AwgNativeBridge by PinnedAwgNativeBridge {
        /**
         * While stuck, the call is dropped, so the engine never sees its stop confirmed; clearing
         * stuck makes it delegate to PinnedAwgNativeBridge again.
         */
        override fun turnOff(handle: Int) { if (!stuck) PinnedAwgNativeBridge.turnOff(handle) }
    }

    /**
     * awgVerifier defaults to returning awgFailure for every stage, so awgFailure alone decides
     * whether AWG passes; each engine gets a freshly generated private key, and the gate follows
     * CurrentAwgSharedTunCapability.
     */
    private suspend fun connect(
        awgFailure: TransportFailure?,
        bridge: AwgNativeBridge = PinnedAwgNativeBridge,
        replay: TransportProfileReplayAuthority = AndroidTransportProfileReplayAuthority(ApplicationProvider.getApplicationContext<android.content.Context>()),
        awgVerifier: suspend (MeasurementStage) -> TransportFailure? = { awgFailure },
        operationTimeoutMillis: Long = 15_000,
    ) =
        SharedTunRealityOrchestrator(
            SignedProfileFixture.verifier(),
            replay,
            object : SharedTunProvider { override suspend fun establishBlockingTun(profile: VerifiedTransportProfile) = tun.apply { isOpen = true } },
            boundary,
            AwgSharedTunTransportEngine(
                bridge, duplicator, { KeyPair().privateKey.toBase64() }, AndroidAwgVerifiedProfileSerializer(service),
                { true }, "privavio-awg", service.cacheDir.absolutePath, awgVerifier,
            ),
            XrayRealityTransportEngine(runtime, object : RealityPathVerifier {
                // REALITY path checks always pass here, so once AWG is abandoned the outcome
                // depends only on the failure kind and on cleanup.
                override suspend fun verify(stage: MeasurementStage): TransportFailure? = null
            }),
            object : SharedTunCompatibilityGate { override val isSupported = CurrentAwgSharedTunCapability.isSupported },
            operationTimeoutMillis = operationTimeoutMillis,
        ).let { it to it.connect(envelope, SignedProfileFixture.context()) }

    @After
    fun stopService() = PrivaVioSharedTunnelService.stop(service)

    @Test
    fun awgFirstThenRealityOnlyAfterARetryableFailure() = runBlocking<Unit> {
        assertEquals("PrivaVio secure tunnel", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        val (awg, awgState) = connect(awgFailure = null)
        assertEquals(ConnectedAwg, awgState)
        // A successful AWG connect leaves the Xray runtime idle.
        assertFalse(runtime.isRunning())
        assertTrue(awg.disconnect())
        assertFalse(tun.isOpen)

        // UdpTimeout is retryable: AWG is abandoned and REALITY connects, which starts the runtime
        // and activates the boundary.
        val (reality, realityState) = connect(TransportFailure.UdpTimeout)
        assertEquals(ConnectedReality, realityState)
        assertTrue(runtime.isRunning() && boundary.isActive)
        assertTrue(reality.disconnect())
        assertFalse(runtime.isRunning() || boundary.isActive || tun.isOpen)

        // AuthenticationRejected is not retried over REALITY; the attempt ends BlockedSecurity
        // with the runtime stopped and the TUN closed.
        assertEquals(BlockedSecurity, connect(TransportFailure.AuthenticationRejected).second)
        assertFalse(runtime.isRunning() || tun.isOpen)
    }

    @Test
    fun anUnconfirmedAwgStopLatchesCleanup() = runBlocking<Unit> {
        val bridge = StuckableBridge(stuck = true)
        val (orchestrator, state) = connect(TransportFailure.UdpTimeout, bridge)
        // With the AWG stop unconfirmed, REALITY never starts; the orchestrator latches
        // BlockedCleanupRequired, refuses a second connect, keeps the TUN open, and disconnect
        // reports failure.
        assertEquals(BlockedCleanupRequired, state)
        assertEquals(BlockedCleanupRequired, orchestrator.connect(envelope, SignedProfileFixture.context()))
        assertFalse(runtime.isRunning())
        assertTrue(tun.isOpen)
        assertFalse(orchestrator.disconnect())
        // Once the stop is confirmed, disconnect releases the latch and a new connect may run.
        bridge.stuck = false
        assertTrue(orchestrator.disconnect())
        assertFalse(tun.isOpen)
        assertEquals(ConnectedReality, orchestrator.connect(envelope, SignedProfileFixture.context()))
        assertTrue(orchestrator.disconnect())
    }

    @Test
    fun timeoutsBlockTheAttemptInsteadOfThrowing() = runBlocking<Unit> {
        val slowReplay = object : TransportProfileReplayAuthority {
            override suspend fun accept(profile: VerifiedTransportProfile): Boolean { delay(5_000); return true }
        }
        // A replay check slower than the 100 ms timeout ends the attempt BlockedSecurity instead
        // of throwing.
        assertEquals(BlockedSecurity, connect(null, replay = slowReplay, operationTimeoutMillis = 100).second)

        val (orchestrator, state) = connect(null, awgVerifier = { delay(5_000); null }, operationTimeoutMillis = 100)
        // An AWG verifier that times out gives BlockedUnknown, yet the TUN is already closed and
        // disconnect succeeds.
        assertEquals(BlockedUnknown, state)
        assertFalse(tun.isOpen)
        assertTrue(orchestrator.disconnect())
    }
}
