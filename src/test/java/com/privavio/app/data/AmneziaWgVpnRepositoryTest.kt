/*
 * Tests AmneziaWgVpnRepository directly against the AmneziaWG Go backend. Some tests use the
 * default control plane and others a ScriptedServer whose replies are set per route. Each test
 * waits on the repository's state flow by polling real time. Session timers and health checks are
 * moved forward with the paused main looper. Leftover or stuck tunnels are set up through the
 * shared GoBackend, and one test swaps the repository's lazy backend by reflection for a wrapper
 * that refuses to go down. Outcomes are checked through the state's connection state, error
 * message and access requirement, the stored device identity and the running tunnel names.
 */
package com.privavio.app.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.privavio.app.AppHost
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.domain.KonnAccessRequirement
import com.privavio.domain.KonnAccessRequirement.AuthenticationRequired
import com.privavio.domain.KonnConnectionState.Connected
import com.privavio.domain.KonnConnectionState.Disconnected
import com.privavio.domain.KonnConnectionState.Error
import com.privavio.domain.KonnHomeState
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.Interface
import org.amnezia.awg.config.Peer
import org.amnezia.awg.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AmneziaWgVpnRepositoryTest {
    init {
        AppHost.prepare()
        // A null prepare result means VPN consent is already given, so connect never waits for a
        // prompt.
        ShadowVpnService.setPrepareResult(null)
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Used to set up leftover tunnels and to check whether the tunnel still runs.
     */
    private val backend = GoBackend(context, NoopTunnelActionHandler())

    @Test
    fun refusesWhatTheSessionOrTheServerDoesNotAllow() = runBlocking<Unit> {
        ScriptedServer().use { server ->
            val repository = AmneziaWgVpnRepository(context, server.url)
            repository.await { it.connectionState == Disconnected }
            repository.connect()
            // With no stored session, connect must stop with the authentication requirement.
            repository.expectError("Sign in before starting a secure connection.", AuthenticationRequired)

            AppHost.signIn()
            repository.refreshAccessState()
            // ch is unavailable, se has rank 2, ca has no rank and nl has rank 1.
            server.answers["GET /api/vpn/servers"] = 200 to "[${entry("ch", null, false)}, ${entry("se", 2)}, ${entry("ca", null)}, ${entry("nl", 1)}]"
            repository.refreshServerCatalog()
            repository.selectServer("se")
            // Selecting the unavailable ch is ignored, so se stays selected.
            repository.selectServer("ch")
            assertEquals("se", repository.state.value.selectedServerId)

            // Without an answer the catalog request gets a 404, which must give the catalog error
            // while Automatic stays available.
            server.answers.remove("GET /api/vpn/servers")
            repository.refreshServerCatalog()
            assertEquals("Could not load VPN locations. Automatic selection remains available.", repository.state.value.serverCatalogError)
            // Connecting with se still selected after the failed catalog load gives the
            // unavailable-location error.
            repository.connect()
            repository.expectError("The selected VPN location is unavailable. Choose another location or Automatic.")

            // With Automatic, registration returns id 41 and provisioning fails with 503.
            repository.selectServer(null)
            server.answers["POST /api/devices"] = 201 to """{"id": 41}"""
            server.answers["POST /api/devices/41/provision"] = 503 to "{}"
            repository.retry()
            repository.expectError("Could not provision this device. Check your connection and try again.")
            // The failure must also be reported to the device's diagnostics route with a body
            // naming the 503.
            assertTrue(server.received.any { it.startsWith("POST /api/devices/41/transport-diagnostics") && "Api503" in it })
        }
    }

    @Test
    fun revokedDeviceIsEnrolledAnewOnTheNextConnect() = runBlocking<Unit> {
        val store = AppHost.signIn()
        val repository = AmneziaWgVpnRepository(context)
        repository.await { it.connectionState == Disconnected }
        repository.connect()
        // The first connect enrols the device; reconnecting must reuse the same id and public key.
        val first = store.deviceId!!
        val firstKey = store.devicePublicKeyBase64
        repository.disconnect()
        repository.connect()
        assertEquals(Connected, repository.state.value.connectionState)
        assertEquals(first to firstKey, store.deviceId to store.devicePublicKeyBase64)
        repository.disconnect()

        // Revoking on the server while disconnected makes the next connect fail and clear the
        // local id and key pair.
        PrivaVioApiClient(store).revokeDevice(first)
        repository.connect()
        repository.expectError("This device's access was revoked. Tap Connect again to enroll it as a new device.")
        assertNull(store.deviceId)
        assertNull(store.loadDeviceKeyPair())
        // Retry enrols a new device, with a different id, and connects.
        repository.retry()
        assertEquals(Connected, repository.state.value.connectionState)
        assertNotEquals(first, store.deviceId)
        repository.disconnect()
        assertFalse(running())
    }

    @Test
    fun startupBringsALeftoverTunnelDownOrBlocksReconnects() = runBlocking<Unit> {
        val store = AppHost.signIn()
        // The tunnel is set up before the repository exists, so its startup reconciliation finds
        // it up and must take it down.
        backend.setState(PrivaVioTunnel(), Tunnel.State.UP, leftoverConfig())
        AmneziaWgVpnRepository(context).await { it.connectionState == Disconnected }
        assertFalse(running())

        // A tunnel that will not go down: the backend is swapped before the reconciler gets past
        // the device, which it cannot reach while the test holds it.
        backend.setState(PrivaVioTunnel(), Tunnel.State.UP, leftoverConfig())
        // Reflection reaches the repository's lazy backend delegate and the backend's static
        // device object, which is used as a lock.
        val delegate = AmneziaWgVpnRepository::class.java.getDeclaredField("backend\$delegate").apply { isAccessible = true }
        val device = GoBackend::class.java.getDeclaredField("device").apply { isAccessible = true }.get(null)!!
        val stuck = synchronized(device) {
            AmneziaWgVpnRepository(context).also { delegate.set(it, lazyOf(StaysUp(backend))) }
        }
        // The wrapper never takes the tunnel down, so reconciliation must end in the blocked
        // error, connect stays refused and no device is enrolled.
        stuck.await { it.connectionState == Error }
        val blocked = "PrivaVio could not confirm tunnel shutdown. Reconnect is blocked; retry cleanup or restart the device."
        stuck.expectError(blocked)
        stuck.connect()
        stuck.expectError(blocked)
        assertNull(store.deviceId)

        // With the real backend restored, retry can take the tunnel down and reach Disconnected.
        delegate.set(stuck, lazyOf(backend))
        stuck.retry()
        assertEquals(Disconnected, stuck.state.value.connectionState)
        assertFalse(running())
    }

    @Test
    fun liveHealthEndsSessionsTheServerNoLongerConfirms() = runBlocking<Unit> {
        val store = AppHost.signIn()
        val repository = AmneziaWgVpnRepository(context)
        repository.await { it.connectionState == Disconnected }
        repository.connect()
        // Advancing the looper clock by three seconds must show three session seconds.
        advance(Duration.ofSeconds(3))
        repository.await { it.metrics.sessionSeconds == 3L }

        // After a server-side logout, 61 seconds of looper time must let the repository notice,
        // drop the tunnel and ask for sign-in.
        PrivaVioApiClient(store).logout()
        advance(Duration.ofSeconds(61))
        repository.await { it.connectionState != Connected }
        repository.expectError("Your session expired. Sign in again to reconnect.", AuthenticationRequired)
        assertFalse(running())

        AppHost.signIn()
        repository.refreshAccessState()
        repository.connect()
        assertEquals(Connected, repository.state.value.connectionState)
        // Revoking the device while connected, then advancing six minutes, must end the session
        // with the handshake error and stop the tunnel.
        PrivaVioApiClient(store).revokeDevice(store.deviceId!!)
        advance(Duration.ofMinutes(6))
        repository.await { it.connectionState != Connected }
        repository.expectError("The secure tunnel lost its verified server handshake. Traffic remains blocked until you retry or disconnect.")
        assertFalse(running())
    }

    private fun running() = "PrivaVio" in backend.runningTunnelNames

    /** The repository's clock (SystemClock) is the paused main looper's. */
    private fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun AmneziaWgVpnRepository.await(condition: (KonnHomeState) -> Boolean) {
        // The deadline uses wall time, not the looper clock, so polling every 20 ms gives up after
        // 15 real seconds with the last state in the message.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition(state.value)) {
            check(System.currentTimeMillis() < deadline) { "Timed out in ${state.value}" }
            Thread.sleep(20)
        }
    }

    private fun AmneziaWgVpnRepository.expectError(message: String, access: KonnAccessRequirement? = null) {
        // Comparing the pair shows both the state and the message when either differs.
        assertEquals(Error to message, state.value.connectionState to state.value.errorMessage)
        // The access requirement is checked only when one is passed.
        access?.let { assertEquals(it, state.value.accessRequirement) }
    }

    /**
     * A null rank is written as JSON null, and available defaults to true.
     */
    private fun entry(id: String, rank: Int?, available: Boolean = true) =
        """{"id": "$id", "name": "N-$id", "country_code": "XX", "city": "", "available": $available, "automatic_rank": ${rank ?: "null"}}"""

    /**
     * A config with a fresh key pair and one peer with a random public key, enough for the backend
     * to bring the tunnel up.
     */
    private fun leftoverConfig() = Config.Builder()
        .setInterface(Interface.Builder().setKeyPair(KeyPair()).build())
        .addPeer(Peer.Builder().parsePublicKey(KeyPair().publicKey.toBase64()).build())
        .build()

    /** The device refuses to take the tunnel down. */
    private class StaysUp(private val device: Backend) : Backend by device {
        // A DOWN request returns the current state unchanged; every other call goes to the wrapped
        // backend.
        override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?) =
            if (state == Tunnel.State.DOWN) getState(tunnel) else device.setState(tunnel, state, config)
    }

    /** A control plane that gives the answers the stand-in never gives: set per "METHOD /path", else 404. */
    private class ScriptedServer : AutoCloseable {
        /**
         * Keyed by "METHOD /path" with status and body; concurrent because the server thread reads
         * it while the test writes.
         */
        val answers = ConcurrentHashMap<String, Pair<Int, String>>()
        /**
         * Each request is logged as its route followed by its body, for checks on what the
         * repository sent.
         */
        val received = CopyOnWriteArrayList<String>()
        /**
         * Port 0 on loopback lets the system pick a free port, which url below reads back.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
                received += route + " " + exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                // Unset routes answer 404 with an empty JSON object.
                val (code, body) = answers[route] ?: (404 to "{}")
                val bytes = body.toByteArray()
                // The content length is the byte count of the UTF-8 body.
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
        override fun close() = server.stop(0)
    }
}
