package com.privavio.app

import com.privavio.app.data.net.ProcessCredentialVault
import controlplane.ControlPlaneServer
import java.io.File
import java.net.BindException
import java.net.URI

/**
 * The host's part, for the start and the tests: the device keystore stand-in, the control-plane
 * stand-in on the port BuildConfig names (started once per JVM, or already running), and a fresh
 * process credential vault so each Robolectric application starts signed out.
 */
object AppHost {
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
}
