package com.privavio.app.data.net

import com.privavio.app.BuildConfig
import com.privavio.domain.KonnVpnServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thin client for the PrivaVio control-plane API.
 *
 * The session cookie and CSRF token are persisted only through the supplied
 * [SecureCredentialStore]; neither is included in thrown exception text.
 */
class PrivaVioApiClient(
    private val credentials: SecureCredentialStore,
    baseUrl: String = BuildConfig.PRIVAVIO_API_BASE_URL,
) {
    /**
     * The constructor argument goes through validateApiBaseUrl once, and every request later
     * builds its URL by appending a path onto this result.
     */
    private val baseUrl = validateApiBaseUrl(baseUrl)

    /** Login and persist the session cookie plus CSRF token. */
    suspend fun login(email: String, password: String) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("password", password)
        // Login is sent without a CSRF header because no token exists yet, though request still
        // attaches any session cookie already stored; the connection is kept so the Set-Cookie
        // headers can be read.
        val (json, connection) = request("/api/auth/login", "POST", body, csrf = false)
        val sessionCookie = extractPrivaVioSessionCookie(connection.headerFields)
            ?: throw IOException("PrivaVio login response did not include a session cookie")
        // Nothing is stored unless both the cookie and the csrf_token field are present, because
        // getString throws when the key is missing and the cast throws on a non-object body.
        credentials.storeSession(
            sessionCookie = sessionCookie,
            csrfToken = (json as JSONObject).getString("csrf_token"),
        )
    }

    /** End the server session and destroy local control-plane credentials. */
    suspend fun logout() = withContext(Dispatchers.IO) {
        // runCatching swallows every failure here, including the 401 that request throws when no
        // CSRF token is stored, so local credentials are always cleared even if the server call
        // fails.
        runCatching { request("/api/auth/logout", "POST", csrf = true) }
        credentials.clearSession()
    }

    /**
     * Ensure the app's device is registered and return its id.
     *
     * A 409 is taken to mean this public key is already registered, so the id
     * is recovered from the account's device list.
     */
    suspend fun ensureDeviceRegistered(name: String, platform: String, publicKeyBase64: String): Long =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("name", name).put("platform", platform).put("public_key", publicKeyBase64)
            try {
                val (json, _) = request("/api/devices", "POST", body, csrf = true)
                (json as JSONObject).getLong("id")
            } catch (e: ApiException) {
                // Only a conflict triggers recovery; any other status propagates unchanged.
                if (e.statusCode != 409) throw e
                val (existing, _) = request("/api/devices", "GET", csrf = false)
                // If the device list is not an array, or no entry has the same public key, the
                // original 409 exception is rethrown, so callers see the conflict rather than a
                // lookup error.
                val devices = existing as? JSONArray ?: throw e
                (0 until devices.length())
                    .map { devices.getJSONObject(it) }
                    .firstOrNull { it.getString("public_key") == publicKeyBase64 }
                    ?.getLong("id")
                    ?: throw e
            }
        }

    /** Fetch the account's VPN server catalog. */
    suspend fun getVpnServers(): List<KonnVpnServer> = withContext(Dispatchers.IO) {
        val (response, _) = request("/api/vpn/servers", "GET", csrf = false)
        parseVpnServers(response as? JSONArray ?: throw IOException("VPN server catalog response was not an array"))
    }

    /** Read the authenticated account's user id. */
    suspend fun getCurrentUserId(): Long = withContext(Dispatchers.IO) {
        val (response, _) = request("/api/auth/me", "GET", csrf = false)
        (response as? JSONObject ?: throw IOException("Account response was invalid"))
            .getJSONObject("user")
            .getLong("id")
    }

    /** Check that the API health endpoint reports status "ok". */
    suspend fun verifyPublicHealth(): Boolean = withContext(Dispatchers.IO) {
        // A non-object body or a missing or different status yields false, but transport errors
        // and non-2xx codes still throw from request.
        val (response, _) = request("/api/health", "GET", csrf = false)
        (response as? JSONObject)?.optString("status") == "ok"
    }

    /** Provision the device on the given server and return the peer configuration. */
    suspend fun provisionDevice(deviceId: Long, serverId: String?): ProvisionedPeer =
        withContext(Dispatchers.IO) {
            val body = createProvisionBody(serverId)
            val (response, _) = request("/api/devices/$deviceId/provision", "POST", body, csrf = true)
            // The cast is unchecked, so an array response raises ClassCastException instead of an
            // IOException.
            parseProvisionedPeer(response as JSONObject)
        }

    /** Check the server's VPN health report for this device. */
    suspend fun verifyDeviceVpnHealth(deviceId: Long, expectedServerId: String): Boolean =
        withContext(Dispatchers.IO) {
            val (response, _) = request("/api/devices/$deviceId/vpn-health", "GET", csrf = false)
            parseDeviceVpnHealth(response as? JSONObject ?: throw IOException("VPN health response was invalid"), deviceId, expectedServerId)
        }

    /** Revoke the given device. */
    suspend fun revokeDevice(deviceId: Long) {
        withContext(Dispatchers.IO) {
            // The parsed response is discarded; success means only that request returned without
            // throwing.
            request("/api/devices/$deviceId/revoke", "POST", csrf = true)
        }
    }

    /**
     * Report one transport diagnostic event for the device.
     *
     * The duration is clamped to 0..120000 ms.
     */
    suspend fun recordTransportDiagnostic(
        deviceId: Long,
        attemptId: String,
        sequence: Int,
        serverId: String,
        transport: String,
        stage: String,
        outcome: String,
        errorCode: String?,
        durationMillis: Long?,
        appVersion: String,
    ): Pair<Any, HttpURLConnection> = withContext(Dispatchers.IO) {
        // The duration is clamped before sending, so 150000 becomes 120000 and -5 becomes 0. Null
        // error codes and durations are sent as explicit JSON nulls rather than omitted.
        val body = JSONObject()
            .put("attempt_id", attemptId)
            .put("sequence", sequence)
            .put("server_id", serverId)
            .put("transport", transport)
            .put("stage", stage)
            .put("outcome", outcome)
            .put("error_code", errorCode ?: JSONObject.NULL)
            .put("duration_ms", durationMillis?.coerceIn(0, 120_000) ?: JSONObject.NULL)
            .put("app_version", appVersion)
        // The raw parsed body and the already-disconnected connection are returned to the caller
        // as-is.
        request("/api/devices/$deviceId/transport-diagnostics", "POST", body, csrf = true)
    }

    /** List the account's devices. */
    suspend fun getDevices(): List<DeviceSummary> = withContext(Dispatchers.IO) {
        val (response, _) = request("/api/devices", "GET", csrf = false)
        // A non-array response yields an empty list rather than an error.
        val array = response as? JSONArray ?: JSONArray()
        (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            DeviceSummary(
                id = item.getLong("id"),
                name = item.getString("name"),
                platform = item.getString("platform"),
                assignedVpnIp = item.nullableString("assigned_vpn_ip"),
                provisioningState = item.getString("provisioning_state"),
                revokedAt = item.nullableString("revoked_at"),
                createdAt = item.getString("created_at"),
                lastSeenAt = item.nullableString("last_seen_at"),
            )
        }
    }

    /**
     * Each call opens a fresh connection and returns the parsed body (a JSONObject or JSONArray)
     * with the connection, which has already been disconnected by the finally block.
     */
    private fun request(path: String, method: String, body: JSONObject? = null, csrf: Boolean): Pair<Any, HttpURLConnection> {
        val session = credentials.loadSession()
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Redirects are not followed, so a 3xx response surfaces as an ApiException and the Cookie
        // and CSRF headers are never resent to a redirect target.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/json")
        session?.sessionCookie?.let { connection.setRequestProperty("Cookie", it) }
        if (csrf) {
            // A CSRF-protected call without a stored token fails with a synthetic 401 before any
            // network I/O happens.
            val token = session?.csrfToken ?: throw ApiException(401, "Not authenticated")
            connection.setRequestProperty("X-CSRF-Token", token)
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
        }
        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }

            val code = connection.responseCode
            // errorStream can be null for some failures; the safe call and orEmpty below turn that
            // into an empty body.
            val responseStream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The body is read up to MAX_RESPONSE_BYTES before any parsing.
            val text = responseStream?.use { readBoundedUtf8(it, MAX_RESPONSE_BYTES) }.orEmpty()
            if (code !in 200..299) {
                // The detail is taken only when the error body is a JSON object; non-JSON or empty
                // bodies give a null detail, and the status code is kept either way.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                throw ApiException(code, detail)
            }
            val json = when {
                // A blank success body, such as a 204, becomes an empty JSONObject. Otherwise a
                // leading '[' selects JSONArray parsing, and anything else must parse as an object
                // or a JSONException escapes.
                text.isBlank() -> JSONObject()
                else -> text.trimStart().let { trimmed ->
                    if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed)
                }
            }
            return json to connection
        } finally {
            // The connection is disconnected on every path, including success.
            connection.disconnect()
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 15_000
        /**
         * 1024 * 1024 gives a response cap of 1,048,576 bytes.
         */
        const val MAX_RESPONSE_BYTES = 1024 * 1024
    }
}
