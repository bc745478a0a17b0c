package com.privavio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.ProcessCredentialVault
import com.privavio.app.data.net.SecureCredentialStore
import controlplane.ControlPlaneServer
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.BindException
import java.net.URI

/**
 * The host's part, for the start and the tests: the device keystore stand-in, the control-plane
 * stand-in on the port BuildConfig names (started once per JVM, or already running), and a fresh
 * process credential vault so each Robolectric application starts signed out.
 */
object AppHost {
    /** Seeded in stubs/controlplane/accounts.json. */
    const val DEMO_EMAIL = "demo@privavio.test"
    const val DEMO_PASSWORD = "Demo-Password-2024"

    private var serverStarted = false

    fun prepare() {
        keystore.AndroidKeyStoreStandIn.install()
        synchronized(this) {
            if (!serverStarted) {
                try {
                    ControlPlaneServer.start(URI(BuildConfig.PRIVAVIO_API_BASE_URL).port, File("stubs/controlplane"))
                } catch (_: BindException) {
                    // Started by the command in README.md: use that one.
                }
                serverStarted = true
            }
        }
        ProcessCredentialVault::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Stores a real session from the stand-in, as a sign-in through the app would. */
    fun signIn(email: String = DEMO_EMAIL, password: String = DEMO_PASSWORD): SecureCredentialStore {
        val store = SecureCredentialStore(ApplicationProvider.getApplicationContext<Context>())
        runBlocking { PrivaVioApiClient(store).login(email, password) }
        return store
    }
}
