/*
 * Drives the Devices and Settings tabs of MainActivity under Robolectric against the control plane
 * that PrivaVioApiClient reaches. Each test instance signs in at construction and shares one
 * SecureCredentialStore between the app and its own API client. The test registers, provisions and
 * revokes devices through that client and edits the stored session to make app requests fail. It
 * then checks what the UI shows and what the server and the store hold afterwards.
 */
package com.privavio.app

import androidx.compose.ui.test.assertIsDisplayed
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
import com.privavio.app.data.VpnRepositoryConfig
import com.privavio.app.data.net.ApiException
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.SecureCredentialStore
import com.privavio.domain.KonnConnectionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.SecureRandom
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DevicesAndSettingsTest {
    /**
     * Property initializers and init blocks run in declaration order, so prepare() runs before
     * signIn() below.
     */
    init { AppHost.prepare() }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each test starts signed in, and this store is the one the app reads, so the session and
     * device id written here are what the launched activity sees.
     */
    private val store: SecureCredentialStore = AppHost.signIn()
    private val api = PrivaVioApiClient(store)
    /**
     * Six random bytes give an eight-character URL-safe tag, so the device names from this
     * instance differ from other devices already listed for the account.
     */
    private val tag = Base64.getUrlEncoder().encodeToString(ByteArray(6).also(SecureRandom()::nextBytes))

    /**
     * 32 random bytes encode to a 44-character Base64 string, used both as a registered public key
     * and as the stored private half.
     */
    private fun randomKey() = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    /** Registers a device of the demo account; with thisDevice its keys and id are kept as the app keeps them. */
    private fun register(name: String, thisDevice: Boolean = false): Long {
        // The server identifies the device by this key, so every call registers a new device with
        // a new key.
        val publicKey = randomKey()
        val id = runBlocking { api.ensureDeviceRegistered(name, "android", publicKey) }
        // Storing the key pair and id in the app's store makes the device list mark this entry
        // "This device", as the first test expects.
        if (thisDevice) {
            store.storeDeviceKeyPair(randomKey(), publicKey)
            store.deviceId = id
        }
        return id
    }

    /**
     * single() throws unless the server lists exactly one device with this id.
     */
    private fun serverDevice(id: Long) = runBlocking { api.getDevices().single { it.id == id } }

    /** Waits until a node (a device card: its texts merge) has all the texts, scrolling the list to it. */
    private fun waitFor(vararg texts: String) = compose.waitUntil(10_000) {
        // The texts are combined into one matcher with and. performScrollToNode throws while no
        // such node exists, and runCatching turns that into false so waitUntil keeps polling for
        // up to 10 seconds.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(texts.map { hasText(it) }.reduce { a, b -> a and b }) }.isSuccess
    }

    private fun openTab(label: String) {
        // onNodeWithText fails at once when the label is absent, so the tab's existence is awaited
        // before the click.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(label).performClick()
    }

    @Test
    fun devicesListLoadsAfterRetry() {
        // The real session is kept so it can be restored after the forced failure.
        val session = checkNotNull(store.loadSession())
        // A cookie the server does not recognise makes the first device load fail and show the
        // error card.
        store.storeSession("privavio_session=expired", "expired")
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab("Devices")
            waitFor("Could not load your devices. Check your connection and try again.")

            // The real session is restored and the devices are created only now, so the Retry
            // below must reload from the server to show them.
            store.storeSession(session.sessionCookie, session.csrfToken)
            register("Mine-$tag", thisDevice = true)
            val other = register("Other-$tag")
            // Only the other device is provisioned, which is why it shows Active while this device
            // stays Pending.
            runBlocking { api.provisionDevice(other, null) }
            compose.onNodeWithText("Retry").performClick()
            waitFor("Mine-$tag", "android · This device", "Pending")
            // The enrolment label carries the first ten characters of the server's createdAt.
            waitFor("Other-$tag", "android · Enrolled " + serverDevice(other).createdAt.take(10), "Active")
        }
    }

    @Test
    fun revokeAsksThenRevokesOtherAndThisDevice() {
        val mine = register("Mine-$tag", thisDevice = true)
        val other = register("Other-$tag")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openTab("Devices")
            waitFor("Other-$tag", "Pending")

            // Tapping a device card opens the revoke confirmation.
            compose.onNodeWithText("Other-$tag").performClick()
            compose.onNodeWithText("Revoke Other-$tag?").assertIsDisplayed()
            compose.onNodeWithText("This device will lose VPN access immediately.").assertIsDisplayed()
            // Cancel must close the dialog and leave the server record unrevoked.
            compose.onNodeWithText("Cancel").performClick()
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Revoke Other-$tag?").fetchSemanticsNodes().isEmpty())
            assertNull(serverDevice(other).revokedAt)

            compose.onNodeWithText("Other-$tag").performClick()
            compose.onNodeWithText("Revoke").performClick()
            waitFor("Other-$tag", "Revoked")
            assertNotNull(serverDevice(other).revokedAt)
            // Revoking another device must leave this device's stored id untouched.
            assertEquals(mine, store.deviceId)
            compose.onNodeWithText("Other-$tag").performClick()
            // A revoked card no longer offers Revoke when tapped.
            assertTrue(compose.onAllNodesWithText("Revoke").fetchSemanticsNodes().isEmpty())

            // This device with a session the server no longer knows: the revoke fails and the
            // local identity stays.
            val session = checkNotNull(store.loadSession())
            store.storeSession("privavio_session=expired", "expired")
            compose.onNodeWithText("Mine-$tag").performClick()
            // For the current device the dialog shows its own warning instead of the generic one.
            compose.onNodeWithText("This is the device you're using now. Revoking it will disconnect your VPN connection immediately.")
                .assertIsDisplayed()
            compose.onNodeWithText("Revoke").performClick()
            waitFor("Could not revoke this device. Try again.")
            // The failed revoke keeps the local device id.
            assertEquals(mine, store.deviceId)

            // With the real session back, revoking this device must clear the stored id and key
            // pair and mark it revoked on the server.
            store.storeSession(session.sessionCookie, session.csrfToken)
            compose.onNodeWithText("Mine-$tag").performClick()
            compose.onNodeWithText("Revoke").performClick()
            waitFor("Mine-$tag", "Revoked")
            assertNull(store.deviceId)
            assertNull(store.loadDeviceKeyPair())
            assertNotNull(serverDevice(mine).revokedAt)
            // onActivity runs on the main thread, where the application's repository for a default
            // VpnRepositoryConfig is read and must report Disconnected.
            scenario.onActivity {
                val repository = (it.application as PrivaVioApplication).vpnRepository(VpnRepositoryConfig())
                assertEquals(KonnConnectionState.Disconnected, repository.state.value.connectionState)
            }
        }
    }

    @Test
    fun settingsShowsAccountAndSignOutEndsSession() {
        store.email = AppHost.DEMO_EMAIL // as LoginViewModel stores it on sign-in
        // The session is saved before sign-out so it can be replayed afterwards.
        val session = checkNotNull(store.loadSession())
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab("Settings")
            compose.onNodeWithText(AppHost.DEMO_EMAIL).assertIsDisplayed()
            compose.onNodeWithText("1.2.0-private-beta.1").assertIsDisplayed()

            compose.onNodeWithText("Sign out").performClick()
            // Sign-out must land on the enrolment prompt of the login screen.
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("Connect to your PrivaVio account to enroll this device.").fetchSemanticsNodes().isNotEmpty()
            }
            assertNull(store.loadSession())
            // Putting the old cookie back and calling the API proves the server ended the session,
            // not only that the app deleted it locally.
            store.storeSession(session.sessionCookie, session.csrfToken)
            // If the call succeeded, exceptionOrNull() gives null and the cast below fails the
            // test.
            val ended = runCatching { runBlocking { api.getCurrentUserId() } }.exceptionOrNull()
            assertEquals(401, (ended as ApiException).statusCode)

            // Signed in again in the same activity, Settings shows the account, not Login.
            compose.onNodeWithText("Email").performTextInput(AppHost.DEMO_EMAIL)
            compose.onNodeWithText("Password").performTextInput(AppHost.DEMO_PASSWORD)
            // hasClickAction separates the button from any other text reading "Sign in".
            compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
            openTab("Settings")
            compose.onNodeWithText(AppHost.DEMO_EMAIL).assertIsDisplayed()
            compose.onNodeWithText("Sign out").assertIsDisplayed()
        }
    }
}
