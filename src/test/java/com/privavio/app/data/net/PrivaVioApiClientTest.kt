/*
 * Tests PrivaVioApiClient against the default backend with AppHost's demo account, and against a
 * local com.sun.net.httpserver server on the loopback address. The route helper records every
 * requested path and answers with a fixed status, body and headers. This lets the tests check
 * which requests the client made, which responses it rejects and what login stores in
 * SecureCredentialStore. The last test checks base URLs at construction.
 */
package com.privavio.app.data.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privavio.app.AppHost
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PrivaVioApiClientTest {
    init { AppHost.prepare() }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = SecureCredentialStore(context)
    private val client = PrivaVioApiClient(store)

    /**
     * Runs a suspend block inside runBlocking and returns the exception it must throw;
     * assertThrows also accepts any subclass of T.
     */
    private inline fun <reified T : Throwable> fails(crossinline block: suspend () -> Unit): T =
        assertThrows(T::class.java) { runBlocking { block() } }

    @Test
    fun registeringAKnownKeyRecoversItsIdOnlyWithinTheAccount() = runBlocking {
        client.login(AppHost.DEMO_EMAIL, AppHost.DEMO_PASSWORD)
        // A fresh random 32-byte key, base64-encoded, so no earlier run has registered it.
        val key = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        val id = client.ensureDeviceRegistered("Phone", "android", key)
        // The same key under the same account returns the same id and adds no second device.
        assertEquals(id, client.ensureDeviceRegistered("Phone", "android", key))
        assertEquals(1, client.getDevices().count { it.id == id })
        client.login("second@privavio.test", "Second-Password-2024")
        // Under a different account the same key is refused with 409.
        assertEquals(409, fails<ApiException> { client.ensureDeviceRegistered("Other", "android", key) }.statusCode)
    }

    @Test
    fun foreignCookiesNonJsonErrorsRedirectsAndOversizedBodiesFail() = runBlocking {
        val hits = mutableListOf<String>()
        var logins = 0
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        fun route(path: String, code: Int, body: ByteArray, headers: () -> List<Pair<String, String>> = { emptyList() }) =
            server.createContext(path) { exchange ->
                hits += exchange.requestURI.path
                headers().forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
                // sendResponseHeaders takes -1 for no body and otherwise the exact length, so
                // empty routes send no body.
                exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        route("/api/auth/login", 200, """{"csrf_token":"token-1"}""".toByteArray()) {
            // The first login answers with only an unrelated cookie; every later one also sets the
            // session cookie.
            listOf("Set-Cookie" to "theme=dark; Path=/") +
                if (logins++ == 0) emptyList() else listOf("Set-Cookie" to "privavio_session=abc; Path=/; HttpOnly")
        }
        route("/api/auth/me", 502, "<html>upstream down</html>".toByteArray())
        // One byte over 1 MiB of spaces; the test expects the client to refuse a body this large
        // even though it is only whitespace.
        route("/api/health", 200, ByteArray(1024 * 1024 + 1) { ' '.code.toByte() })
        route("/api/vpn/servers", 302, ByteArray(0)) { listOf("Location" to "/elsewhere") }
        route("/elsewhere", 200, "[]".toByteArray())
        server.start()
        try {
            val local = PrivaVioApiClient(store, "http://127.0.0.1:${server.address.port}/")
            // A login response without the session cookie fails with a plain IOException, not an
            // ApiException, and nothing is stored.
            assertFalse(fails<IOException> { local.login("a@b.test", "p") } is ApiException)
            assertNull(store.loadSession())
            local.login("a@b.test", "p")
            assertEquals(StoredSession("privavio_session=abc", "token-1"), store.loadSession())

            // A 502 with an HTML body gives an ApiException that carries the status, no detail,
            // and a message that does not echo the body.
            val error = fails<ApiException> { local.getCurrentUserId() }
            assertEquals(502, error.statusCode)
            assertNull(error.detail)
            assertFalse("upstream" in error.message!!)
            // The 302 is reported as an error, and the redirect is not followed because /elsewhere
            // was never requested.
            assertEquals(302, fails<ApiException> { local.getVpnServers() }.statusCode)
            assertFalse("/elsewhere" in hits)
            assertFalse(fails<IOException> { local.verifyPublicHealth() } is ApiException)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun baseUrlMustBeHttpsOrHttpOnLoopback() {
        // Plain http to a non-loopback host, another scheme, a missing scheme and an empty host
        // are each refused by the constructor.
        listOf("http://api.example.test", "ftp://127.0.0.1", "127.0.0.1:8802", "https://").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { PrivaVioApiClient(store, it) }
        }
    }
}
