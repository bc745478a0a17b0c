/*
 * Drives the sign-in screen of MainActivity under Robolectric. It checks that the button is
 * enabled only once both fields are filled, and that a successful sign-in stores the session
 * encrypted and opens Home. It also checks that a stored session starts directly on Home, and that
 * a wrong password, a server error and an unreachable server each show their own message. The
 * server failures are produced by swapping the default ProxySelector for a local HttpServer and
 * restoring it in a finally block.
 */
package com.privavio.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privavio.app.data.net.SecureCredentialStore
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    init { AppHost.prepare() }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matching on the click action keeps this apart from other nodes with the same text.
     */
    private val signInButton = hasText("Sign in") and hasClickAction()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Home counts as shown when the three tabs are displayed, the engine line can be scrolled to
     * (performScrollToNode throws if it is absent), and no sign-in prompt remains.
     */
    private fun assertHome() {
        waitForText("Devices")
        listOf("Home", "Devices", "Settings").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Active engine: Native VPN engine"))
        assertTrue(compose.onAllNodesWithText("Sign in required").fetchSemanticsNodes().isEmpty())
    }

    private fun typeCredentials(email: String, password: String) {
        // The button stays disabled until both fields hold text.
        compose.onNode(signInButton).assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNode(signInButton).assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNode(signInButton).assertIsEnabled()
    }

    @Test
    fun signInStoresEncryptedSessionAndShowsHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
        // The email is typed with a leading space; the stored email checked below has none, so the
        // input is trimmed before it is saved.
        typeCredentials(" ${AppHost.DEMO_EMAIL}", AppHost.DEMO_PASSWORD)
        compose.onNode(signInButton).performClick()
        assertHome()

        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = SecureCredentialStore(context)
        val session = checkNotNull(store.loadSession()) { "No session stored" }
        assertEquals(AppHost.DEMO_EMAIL, store.email)
        // All values in the credential preferences file are joined into one string to check that
        // nothing there holds the CSRF token or the cookie value in plain text.
        val raw = context.getSharedPreferences("privavio_secure_credentials_v2", Context.MODE_PRIVATE).all.values.joinToString()
        // raw.isNotEmpty() makes sure something was written, so the absence checks cannot pass on
        // an empty file.
        assertTrue(raw.isNotEmpty() && session.csrfToken !in raw && session.sessionCookie.substringAfter('=') !in raw)
        }
    }

    @Test
    fun storedSessionStartsOnHome() {
        AppHost.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { assertHome() }
    }

    @Test
    fun signInFailuresShowTheirMessages() {
        ActivityScenario.launch(MainActivity::class.java).use {
        typeCredentials(AppHost.DEMO_EMAIL, "wrong-password")
        compose.onNode(signInButton).performClick()
        waitForText("Invalid email or password.")

        // The base URL is fixed at build: a proxy stands between the app and the control plane,
        // first answering 500, then gone.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        // Saved so the finally block can put it back for later tests.
        val default = ProxySelector.getDefault()
        // Every URI is routed through the failing server as an HTTP proxy, for any client that
        // consults the default ProxySelector; connection failures are ignored here so the app sees
        // them.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, failing.address))
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        try {
            compose.onNode(signInButton).performClick()
            waitForText("Sign-in failed. Try again.")
            // With the proxy stopped the connection itself fails, which must give the connection
            // message instead of the generic one.
            failing.stop(0)
            compose.onNode(signInButton).performClick()
            waitForText("Sign-in failed. Check your connection.")
        } finally {
            ProxySelector.setDefault(default)
            failing.stop(0)
        }
        // After every failure the app stays on the login screen.
        compose.onNodeWithText("Email").assertIsDisplayed()
        }
    }
}
