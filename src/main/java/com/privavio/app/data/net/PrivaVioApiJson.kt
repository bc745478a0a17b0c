package com.privavio.app.data.net

import com.privavio.domain.KonnVpnServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI

/** Name of the control-plane session cookie. */
internal const val PRIVAVIO_SESSION_COOKIE = "privavio_session"

private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "[::1]")

/**
 * Accepts an https URL, or plain http only for a loopback host; returns it without a trailing
 * slash so request paths can be appended.
 */
internal fun validateApiBaseUrl(baseUrl: String): String {
    val uri = runCatching { URI(baseUrl) }.getOrNull()
    val host = uri?.host?.lowercase()
    val scheme = uri?.scheme?.lowercase()
    require(host != null && (scheme == "https" || scheme == "http" && host in LOOPBACK_HOSTS)) {
        "PrivaVio API base URL must use https (http only for a loopback host)"
    }
    return baseUrl.trimEnd('/')
}

/**
 * Finds the session cookie among the Set-Cookie headers and returns it as "name=value", the form
 * the Cookie request header carries; null when the response set none.
 */
internal fun extractPrivaVioSessionCookie(headerFields: Map<String?, List<String>>): String? =
    headerFields.entries
        .filter { (name, _) -> name.equals("Set-Cookie", ignoreCase = true) }
        .flatMap { it.value }
        .map { it.substringBefore(';').trim() }
        .firstOrNull { it.substringBefore('=') == PRIVAVIO_SESSION_COOKIE && it.substringAfter('=', "").isNotEmpty() }

/** Reads the whole stream as UTF-8, failing with an IOException once it passes [maxBytes]. */
internal fun readBoundedUtf8(stream: InputStream, maxBytes: Int): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        if (output.size() + read > maxBytes) throw IOException("Response body exceeds $maxBytes bytes")
        output.write(buffer, 0, read)
    }
    return String(output.toByteArray(), Charsets.UTF_8)
}

/** The string value, or null when the name is missing or JSON null. */
internal fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else getString(name)

internal fun parseVpnServers(array: JSONArray): List<KonnVpnServer> =
    (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        KonnVpnServer(
            id = item.getString("id"),
            name = item.getString("name"),
            countryCode = item.getString("country_code"),
            city = item.optString("city"),
            available = item.getBoolean("available"),
            automaticRank = if (item.isNull("automatic_rank")) null else item.getInt("automatic_rank"),
        )
    }

/** A null server id asks the control plane to choose the server automatically. */
internal fun createProvisionBody(serverId: String?): JSONObject =
    JSONObject().put("server_id", serverId ?: JSONObject.NULL)

internal fun parseProvisionedPeer(json: JSONObject): ProvisionedPeer = ProvisionedPeer(
    serverId = json.getString("server_id"),
    assignedVpnIp = json.getString("assigned_vpn_ip"),
    serverPublicKey = json.getString("server_public_key"),
    endpointHost = json.getString("endpoint_host"),
    endpointPort = json.getInt("endpoint_port"),
    allowedIps = json.getString("allowed_ips"),
    dns = json.getString("dns"),
    jc = json.getInt("jc"),
    jmin = json.getInt("jmin"),
    jmax = json.getInt("jmax"),
    s1 = json.getInt("s1"),
    s2 = json.getInt("s2"),
    s3 = json.getInt("s3"),
    s4 = json.getInt("s4"),
    h1 = json.getString("h1"),
    h2 = json.getString("h2"),
    h3 = json.getString("h3"),
    h4 = json.getString("h4"),
    signedTransportProfileJson =
        if (json.isNull("signed_transport_profile")) null else json.getJSONObject("signed_transport_profile").toString(),
)

/** True only when the report is for this device, on the expected server, with status "ok". */
internal fun parseDeviceVpnHealth(json: JSONObject, deviceId: Long, expectedServerId: String): Boolean =
    json.optLong("device_id", -1L) == deviceId &&
        json.nullableString("server_id") == expectedServerId &&
        json.optString("status") == "ok"
