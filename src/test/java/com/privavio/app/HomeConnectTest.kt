/*
 * Exercises the Home screen of MainActivity under Robolectric with a tall window, so the whole
 * screen fits without scrolling. Each test sets what VpnService.prepare returns and launches the
 * activity, which stores it for the helpers. It then waits on the VPN repository's state flow or
 * on visible texts and drives the UI through location choice, Connect, the consent prompt and
 * Disconnect. After connecting, the test queries the control plane directly with the stored
 * cookie, and reads the AmneziaWG Go backend, to confirm the device record, the transport
 * diagnostics and the running tunnel.
 */
package com.privavio.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import com.privavio.app.data.PrivaVioTunnel
import com.privavio.app.data.VpnRepositoryConfig
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.SecureCredentialStore
import com.privavio.domain.KonnConnectionState
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.crypto.Key
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.net.HttpURLConnection
import java.net.URL

/** Home with a stored session, as the user drives it: locations, Connect, consent, Disconnect, expired session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeConnectTest {
    /**
     * Runs before the property initializers below, because they follow it in declaration order.
     */
    init { AppHost.prepare() }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by launch(), so every helper that reads it must run after the test has launched the
     * activity.
     */
    private lateinit var activity: MainActivity

    /** Robolectric's VpnService.prepare asks for consent unless told otherwise; null is consent already given. */
    private fun launch(consentPrompt: Intent? = null) {
        ShadowVpnService.setPrepareResult(consentPrompt)
        // onActivity runs on the main thread and captures the activity for the helpers.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /**
     * Reads the current state of the repository the application returns for a default
     * VpnRepositoryConfig.
     */
    private fun home() = (activity.application as PrivaVioApplication).vpnRepository(VpnRepositoryConfig()).state.value

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Collects every text from every node that carries Text semantics, flattening merged text
     * lists in fetch order, so whole-screen contents can be checked at once.
     */
    private fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher("text") { it.config.getOrNull(SemanticsProperties.Text) != null })
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * A fresh GoBackend is asked for its running tunnel names, and the result tells whether the
     * app's tunnel is still up.
     */
    private fun running() = GoBackend(activity, NoopTunnelActionHandler()).runningTunnelNames.contains("PrivaVio")

    @Test
    fun picksLocationConnectsAndDisconnects() {
        val store = AppHost.signIn()
        launch()
        // waitForIdle inside the condition lets Compose settle between polls until the catalog has
        // loaded and the state is Disconnected.
        compose.waitUntil(15_000) { compose.waitForIdle(); home().serverCatalog.isNotEmpty() && home().connectionState == KonnConnectionState.Disconnected }
        // Clicking the current selection opens the location menu.
        compose.onNodeWithText("Automatic (recommended)").performClick()
        // Filtering on " · " keeps only location rows, so this asserts both their order and the
        // suffix on the unavailable one.
        assertEquals(
            listOf("NL · Amsterdam, Netherlands", "SE · Stockholm, Sweden", "FI · Helsinki, Finland", "CA · Toronto, Canada", "CH · Zurich, Switzerland — unavailable"),
            texts().filter { " · " in it },
        )
        // Two matches are expected while the menu is open: the selected field and its menu entry.
        assertEquals(2, compose.onAllNodesWithText("Automatic (recommended)").fetchSemanticsNodes().size)
        compose.onNodeWithText("CH · Zurich, Switzerland — unavailable").assertIsNotEnabled()
        compose.onNodeWithText("SE · Stockholm, Sweden").performClick()
        // The menu has closed once its Toronto row is gone, and only the chosen location remains
        // shown.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("CA · Toronto, Canada").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("SE · Stockholm, Sweden").assertExists()

        compose.onNodeWithText("Connect").performClick()
        waitForText("Connected")
        val shown = texts()
        // Right after connecting, traffic counts are zero, and latency, percentage and a session
        // timer under a minute must be shown.
        assertTrue(shown.containsAll(listOf("Stockholm, Sweden", "Active", "0 B", "↓ 0 B  ↑ 0 B")))
        assertTrue(shown.any { it.matches(Regex("\\d+ ms")) } && shown.any { it.matches(Regex("\\d+%")) })
        assertTrue(shown.any { it.matches(Regex("00:00:\\d\\d")) })
        // The location picker is disabled while connected.
        compose.onNodeWithText("SE · Stockholm, Sweden").assertIsNotEnabled()

        // Key pair kept, one device registered for it, peer provisioned on the chosen server, tunnel up to that peer.
        val deviceId = store.deviceId!!
        val publicKey = store.devicePublicKeyBase64!!
        // Parses the server's device array into a list of JSON objects.
        val devices = JSONArray(serverGet(store, "/api/devices")).let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
        // single() fails unless exactly one server device carries the stored public key, so
        // connecting registered the key once.
        val mine = devices.single { it.getString("public_key") == publicKey }
        assertEquals(deviceId, mine.getLong("id"))
        assertEquals("completed", mine.getString("provisioning_state"))
        // Statistics are read from the Go backend for the app's tunnel.
        val stats = GoBackend(activity, NoopTunnelActionHandler()).getStatistics(PrivaVioTunnel())
        assertNotNull(stats.peer(Key.fromBase64("/i/+i4QJO6WCfpjW+I5Xz/AGp3r7ffi6SnvRp6fFEFw=")))
        val diagnostics = JSONArray(serverGet(store, "/api/devices/$deviceId/transport-diagnostics"))
        val stages = (0 until diagnostics.length()).map { diagnostics.getJSONObject(it) }
            .map { listOf(it.getString("stage"), it.getString("outcome"), it.getString("server_id")) }
        // Diagnostics must list the provision stage and then the connected stage, both succeeded
        // and both on the chosen server.
        assertEquals(listOf(listOf("provision", "succeeded", "se-stockholm"), listOf("connected", "succeeded", "se-stockholm")), stages)

        compose.onNodeWithText("Disconnect").performClick()
        waitForText("Disconnected")
        assertFalse(running())
        // After disconnect the metrics fall back to placeholders and a zero timer.
        assertTrue(texts().containsAll(listOf("—", "00:00:00", "Inactive")))
        // The public key is kept, so a later connect can reuse the same device identity.
        assertEquals(publicKey, store.devicePublicKeyBase64)
    }

    @Test
    fun vpnConsentPromptCancelledThenGranted() {
        AppHost.signIn()
        // With a prepare intent set, Connect must launch the system consent prompt for a result.
        launch(Intent("android.net.vpn.PREPARE"))
        compose.waitUntil(15_000) { compose.waitForIdle(); home().connectionState == KonnConnectionState.Disconnected }
        compose.onNodeWithText("Connect").performClick()
        // peek leaves the started intent in place; the next line consumes it.
        compose.waitUntil(5_000) { compose.waitForIdle(); shadowOf(activity).peekNextStartedActivityForResult() != null }
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", prompt.intent.action)
        compose.waitForIdle()
        // Once that one is consumed and the UI is idle, no second prompt has been started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Cancelling the prompt must produce the permission error.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        waitForText("VPN permission required. Open PrivaVio in the system VPN prompt and allow this app, then retry.")

        // More than one Retry node can match, so the first is taken.
        compose.onAllNodesWithText("Retry")[0].performClick()
        compose.waitUntil(5_000) { compose.waitForIdle(); shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Granting the second prompt lets the connection complete.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitForText("Connected")
        compose.onNodeWithText("Disconnect").performClick()
        waitForText("Disconnected")
    }

    @Test
    fun sessionRejectedAtConnectLeadsToSignIn() {
        val store = AppHost.signIn()
        val session = store.loadSession()!!
        // The session is ended on the server and then put back in the store, so the app starts
        // with a stored session the server rejects.
        runBlocking { PrivaVioApiClient(store).logout() }
        store.storeSession(session.sessionCookie, session.csrfToken)
        launch()
        compose.waitUntil(15_000) { compose.waitForIdle(); home().connectionState == KonnConnectionState.Disconnected }
        // The rejected catalog request still leaves Automatic selection usable.
        waitForText("Could not load VPN locations. Automatic selection remains available.")
        compose.onNodeWithText("Connect").performClick()
        waitForText("Your session expired. Sign in again to reconnect.")
        // Connecting with the rejected session must clear local authentication and offer sign-in.
        assertFalse(store.isAuthenticated)
        compose.onNodeWithText("Sign in required").assertExists()
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Connect to your PrivaVio account to enroll this device.")
    }

    /**
     * Queries the control plane directly with the stored cookie, bypassing the app's client;
     * HttpURLConnection's inputStream throws on an error status, which fails the test.
     */
    private fun serverGet(store: SecureCredentialStore, path: String): String {
        val connection = URL(BuildConfig.PRIVAVIO_API_BASE_URL + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Cookie", store.sessionCookie)
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
