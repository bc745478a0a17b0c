// Stand-in for the PrivaVio control-plane server: the HTTP API that PrivaVioApiClient calls, on
// 127.0.0.1 only. It does the work the client asks of it with the client's own data: accounts
// (salted SHA-256 password hashes) and the VPN server catalog come from accounts.json and
// servers.json in dataDir; sessions, devices, assigned addresses and transport diagnostics are kept
// in memory. It configures no real VPN node. Signed transport profiles are signed with a P-256 key
// this stand-in makes at start, which the app does not pin, so the app rejects them.
// Start: ControlPlaneServer.main([port]) (default 8787) or ControlPlaneServer.start(port, dataDir).
//
// Seeded test accounts (email / password):
//   demo@privavio.test   / Demo-Password-2024
//   second@privavio.test / Second-Password-2024
package controlplane

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

object ControlPlaneServer {
    class Handle internal constructor(private val server: HttpServer) {
        val port: Int get() = server.address.port
    }

    fun start(port: Int = 8787, dataDir: File = File("stubs/controlplane")): Handle {
        val controlPlane = ControlPlane(dataDir)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> controlPlane.handle(exchange) }
        server.start()
        return Handle(server)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val handle = start(args.firstOrNull()?.toInt() ?: 8787)
        println("Control-plane stand-in listening on http://127.0.0.1:${handle.port}")
        Thread.currentThread().join()
    }
}

private class HttpError(val code: Int, val detail: String) : Exception(detail)

private class Account(val id: Long, val email: String, val salt: ByteArray, val passwordSha256: ByteArray)

private class Session(val account: Account, val csrfToken: String)

private class Device(
    val id: Long, val account: Account, val name: String, val platform: String, val publicKey: String, val createdAt: Instant,
) {
    var assignedVpnIp: String? = null
    var serverId: String? = null
    var provisioningState = "pending"
    var revokedAt: Instant? = null
    var lastSeenAt: Instant? = null
    val diagnostics = mutableListOf<JSONObject>()

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("platform", platform).put("public_key", publicKey)
        .put("assigned_vpn_ip", assignedVpnIp ?: JSONObject.NULL).put("server_id", serverId ?: JSONObject.NULL)
        .put("provisioning_state", provisioningState).put("revoked_at", revokedAt?.toString() ?: JSONObject.NULL)
        .put("created_at", createdAt.toString()).put("last_seen_at", lastSeenAt?.toString() ?: JSONObject.NULL)
}

private class ControlPlane(dataDir: File) {
    private val accounts = JSONArray(File(dataDir, "accounts.json").readText()).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            Account(it.getLong("id"), it.getString("email").lowercase(), it.getString("salt").hex(), it.getString("password_sha256").hex())
        }
    }
    private val network = JSONObject(File(dataDir, "servers.json").readText())
    private val servers = network.getJSONArray("servers").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    private val sessions = mutableMapOf<String, Session>()
    private val devices = mutableListOf<Device>()
    private val random = SecureRandom()
    private val signingKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val signingKeySpki: ByteArray = signingKey.public.encoded
    private var lastRevision = 0L

    @Synchronized
    fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            route(exchange)
        } catch (error: HttpError) {
            error.code to JSONObject().put("detail", error.detail)
        } catch (error: JSONException) {
            400 to JSONObject().put("detail", "Malformed request")
        } catch (error: Exception) {
            500 to JSONObject().put("detail", "Internal error")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (path == "/api/health" && method == "GET") return 200 to JSONObject().put("status", "ok")
        val sessionToken = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')
        val session = sessionToken?.let { sessions[it] }
        val isLogin = path == "/api/auth/login" && method == "POST"
        // Every state-changing call but login, and any call that sends a CSRF token, needs a valid
        // session and that session's token.
        val csrf = exchange.requestHeaders.getFirst("X-CSRF-Token")
        if (method == "POST" && !isLogin || csrf != null) {
            if (session == null) throw HttpError(401, "Not authenticated")
            if (csrf == null || !MessageDigest.isEqual(csrf.toByteArray(), session.csrfToken.toByteArray())) {
                throw HttpError(403, "CSRF token is missing or invalid")
            }
        }
        if (isLogin) return login(exchange, body)
        val account = session?.account ?: throw HttpError(401, "Not authenticated")
        val deviceRoute = DEVICE_PATH.matchEntire(path)
        return when {
            path == "/api/auth/logout" && method == "POST" -> {
                sessions.remove(sessionToken)
                200 to JSONObject().put("status", "ok")
            }
            path == "/api/auth/me" && method == "GET" ->
                200 to JSONObject().put("user", JSONObject().put("id", account.id).put("email", account.email))
            path == "/api/vpn/servers" && method == "GET" ->
                200 to JSONArray(servers.map { JSONObject(it, CATALOG_FIELDS) })
            path == "/api/devices" && method == "GET" ->
                200 to JSONArray(devices.filter { it.account == account }.map { it.toJson() })
            path == "/api/devices" && method == "POST" -> 201 to register(account, body).toJson()
            deviceRoute != null -> {
                val device = devices.firstOrNull { it.id == deviceRoute.groupValues[1].toLong() && it.account == account }
                    ?: throw HttpError(404, "Device not found")
                when ("$method ${deviceRoute.groupValues[2]}") {
                    "POST provision" -> 200 to provision(device, body)
                    "GET vpn-health" -> 200 to health(device)
                    "POST revoke" -> {
                        if (device.revokedAt == null) device.revokedAt = now()
                        device.assignedVpnIp = null
                        device.serverId = null
                        200 to device.toJson()
                    }
                    "POST transport-diagnostics" -> {
                        val id = devices.sumOf { it.diagnostics.size } + 1L
                        device.diagnostics += JSONObject(body.toString()).put("id", id).put("received_at", now().toString())
                        201 to JSONObject().put("id", id)
                    }
                    "GET transport-diagnostics" -> 200 to JSONArray(device.diagnostics)
                    else -> throw HttpError(404, "Not found")
                }
            }
            else -> throw HttpError(404, "Not found")
        }
    }

    private fun login(exchange: HttpExchange, body: JSONObject): Pair<Int, Any> {
        val account = accounts.firstOrNull { it.email == body.getString("email").trim().lowercase() }
        val password = body.getString("password").toByteArray(Charsets.UTF_8)
        if (account == null || !MessageDigest.isEqual(sha256(account.salt + password), account.passwordSha256)) {
            throw HttpError(401, "Invalid email or password")
        }
        val token = randomToken()
        val session = Session(account, randomToken())
        sessions[token] = session
        exchange.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$token; Path=/; HttpOnly; SameSite=Strict")
        return 200 to JSONObject().put("csrf_token", session.csrfToken)
            .put("user", JSONObject().put("id", account.id).put("email", account.email))
    }

    private fun register(account: Account, body: JSONObject): Device {
        val publicKey = body.getString("public_key")
        val decoded = runCatching { Base64.getDecoder().decode(publicKey) }.getOrNull()
        if (decoded?.size != 32 || Base64.getEncoder().encodeToString(decoded) != publicKey) {
            throw HttpError(400, "Device public key must be a Base64 32-byte key")
        }
        if (devices.any { it.publicKey == publicKey }) throw HttpError(409, "Device public key is already registered")
        val device = Device(devices.size + 1L, account, body.getString("name"), body.getString("platform"), publicKey, now())
        devices += device
        return device
    }

    private fun provision(device: Device, body: JSONObject): JSONObject {
        if (device.revokedAt != null) throw HttpError(409, "Device has been revoked")
        val server = if (body.isNull("server_id")) {
            servers.filter { it.getBoolean("available") }
                .sortedWith(compareBy(nullsLast()) { if (it.isNull("automatic_rank")) null else it.getInt("automatic_rank") })
                .firstOrNull() ?: throw HttpError(503, "No VPN server is available")
        } else {
            servers.firstOrNull { it.getString("id") == body.getString("server_id") }
                ?.takeIf { it.getBoolean("available") } ?: throw HttpError(400, "VPN server is unknown or unavailable")
        }
        val address = device.assignedVpnIp ?: nextFreeAddress()
        device.assignedVpnIp = address
        device.serverId = server.getString("id")
        device.provisioningState = "completed"
        device.lastSeenAt = now()
        val peer = JSONObject()
            .put("server_id", server.getString("id")).put("assigned_vpn_ip", address)
            .put("server_public_key", server.getString("public_key"))
            .put("endpoint_host", server.getString("endpoint_host")).put("endpoint_port", server.getInt("endpoint_port"))
            .put("allowed_ips", network.getString("allowed_ips")).put("dns", network.getString("dns"))
        val obfuscation = server.getJSONObject("obfuscation")
        obfuscation.keys().forEach { peer.put(it, obfuscation.get(it)) }
        val transport = server.optJSONObject("transport_profile")
        return peer.put("signed_transport_profile", transport?.let { signedProfile(device, server, it) } ?: JSONObject.NULL)
    }

    private fun health(device: Device): JSONObject {
        val status = when {
            device.revokedAt != null -> "revoked"
            device.serverId == null -> "not_provisioned"
            else -> "ok"
        }
        if (status == "ok") device.lastSeenAt = now()
        return JSONObject().put("device_id", device.id).put("server_id", device.serverId ?: JSONObject.NULL)
            .put("status", status).put("checked_at", now().toString())
    }

    /** The first pool address (after the gateway) that no device holds. */
    private fun nextFreeAddress(): String {
        val (base, prefix) = network.getString("address_pool").split('/').let { it[0].ipv4ToLong() to it[1].toInt() }
        val used = devices.mapNotNull { it.assignedVpnIp }.toSet()
        return (base + 2 until base + (1L shl (32 - prefix)) - 1).map { it.longToIpv4() }.firstOrNull { it !in used }
            ?: throw HttpError(503, "VPN address pool is exhausted")
    }

    private fun signedProfile(device: Device, server: JSONObject, transport: JSONObject): JSONObject {
        val issuedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        lastRevision = maxOf(lastRevision + 1, issuedAt.epochSecond)
        val endpoint = server.getString("endpoint_host")
        val reality = transport.optJSONObject("reality")
            ?.let { JSONObject(it.toString()).put("user_id", UUID.nameUUIDFromBytes(device.publicKey.toByteArray()).toString()) }
        val allowlist = listOfNotNull(endpoint, reality?.getString("endpoint_ipv4")).distinct().sortedBy { it.ipv4ToLong() }
        val profile = JSONObject()
            .put("schema_version", 1)
            .put("profile_id", Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes)))
            .put("revision", lastRevision).put("issued_at", issuedAt.toString())
            .put("expires_at", issuedAt.plus(Duration.ofHours(1)).toString())
            .put("owner_user_id", device.account.id).put("device_id", device.id)
            .put("device_public_key", device.publicKey).put("platform", device.platform)
            .put("server_id", server.getString("id")).put("fallback_mode", transport.getInt("fallback_mode"))
            .put("endpoint_ipv4_allowlist", JSONArray(allowlist))
            .put("awg", JSONObject()
                .put("endpoint_ipv4", endpoint).put("endpoint_port", server.getInt("endpoint_port"))
                .put("assigned_ipv4", device.assignedVpnIp)
                .put("allowed_ips", JSONArray(network.getString("allowed_ips").split(',').map { it.trim() }))
                .put("dns", JSONArray(listOf(network.getString("dns")))).put("mtu", transport.getInt("mtu"))
                .put("server_public_key", server.getString("public_key")).put("obfuscation", server.getJSONObject("obfuscation")))
            .put("reality", reality ?: JSONObject.NULL)
        val envelope = JSONObject().put("envelope_version", 1).put("key_id", sha256(signingKeySpki).toHex())
            .put("algorithm", "ecdsa-p256-sha256-p1363").put("profile", profile)
        val signature = sign(canonical(envelope))
        val digest = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { out ->
                listOf(DIGEST_DOMAIN.toByteArray(), canonical(envelope), signature).forEach { out.writeInt(it.size); out.write(it) }
            }
        }.toByteArray()
        return envelope.put("signature", Base64.getEncoder().encodeToString(signature)).put("envelope_sha256", sha256(digest).toHex())
    }

    /** Raw r||s with the low S value, as the app's verifier reads it. */
    private fun sign(payload: ByteArray): ByteArray {
        val raw = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(signingKey.private)
            update(payload)
            sign()
        }
        val order = (signingKey.public as ECPublicKey).params.order
        val s = BigInteger(1, raw.copyOfRange(32, 64))
        if (s <= order.shiftRight(1)) return raw
        val low = order.subtract(s).toByteArray().takeLast(32).toByteArray()
        return raw.copyOfRange(0, 32) + ByteArray(32 - low.size) + low
    }

    /** The profile's signed bytes: fields in a fixed order, strings as UTF-8 with an Int length, times as .NET ticks. */
    private fun canonical(envelope: JSONObject): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use { out ->
            fun str(value: String) = value.toByteArray(Charsets.UTF_8).let { out.writeInt(it.size); out.write(it) }
            fun strs(values: JSONArray) {
                out.writeInt(values.length())
                (0 until values.length()).forEach { str(values.getString(it)) }
            }
            fun ticks(value: String) = Instant.parse(value).let { it.epochSecond * 10_000_000L + it.nano / 100 + DOTNET_EPOCH_TICKS }
            val profile = envelope.getJSONObject("profile")
            val awg = profile.getJSONObject("awg")
            val obfuscation = awg.getJSONObject("obfuscation")
            str(ENVELOPE_DOMAIN)
            out.writeInt(envelope.getInt("envelope_version"))
            str(envelope.getString("key_id"))
            str(envelope.getString("algorithm"))
            out.writeInt(profile.getInt("schema_version"))
            str(profile.getString("profile_id"))
            out.writeLong(profile.getLong("revision"))
            out.writeLong(ticks(profile.getString("issued_at")))
            out.writeLong(ticks(profile.getString("expires_at")))
            out.writeLong(profile.getLong("owner_user_id"))
            out.writeLong(profile.getLong("device_id"))
            str(profile.getString("device_public_key"))
            out.writeInt(1)
            str(profile.getString("server_id"))
            out.writeInt(profile.getInt("fallback_mode"))
            strs(profile.getJSONArray("endpoint_ipv4_allowlist"))
            str(awg.getString("endpoint_ipv4"))
            out.writeInt(awg.getInt("endpoint_port"))
            str(awg.getString("assigned_ipv4"))
            strs(awg.getJSONArray("allowed_ips"))
            strs(awg.getJSONArray("dns"))
            out.writeInt(awg.getInt("mtu"))
            str(awg.getString("server_public_key"))
            listOf("jc", "jmin", "jmax", "s1", "s2", "s3", "s4").forEach { out.writeInt(obfuscation.getInt(it)) }
            listOf("h1", "h2", "h3", "h4").forEach { str(obfuscation.getString(it)) }
            val reality = if (profile.isNull("reality")) null else profile.getJSONObject("reality")
            out.writeInt(if (reality == null) 0 else 1)
            if (reality != null) {
                str(reality.getString("endpoint_ipv4"))
                out.writeInt(reality.getInt("endpoint_port"))
                listOf("user_id", "public_key", "short_id", "server_name", "fingerprint", "flow", "network", "encryption", "security")
                    .forEach { str(reality.getString(it)) }
            }
        }
    }.toByteArray()

    private fun randomToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    private companion object {
        const val SESSION_COOKIE = "privavio_session"
        const val ENVELOPE_DOMAIN = "PrivaVio.TransportProfileEnvelope.v1"
        const val DIGEST_DOMAIN = "PrivaVio.SignedTransportProfileEnvelopeDigest.v1"
        const val DOTNET_EPOCH_TICKS = 621_355_968_000_000_000L
        val CATALOG_FIELDS = arrayOf("id", "name", "country_code", "city", "available", "automatic_rank")
        val DEVICE_PATH = Regex("/api/devices/(\\d+)/(provision|vpn-health|revoke|transport-diagnostics)")
    }
}

private fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

private fun String.hex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

private fun String.ipv4ToLong(): Long = split('.').fold(0L) { result, octet -> (result shl 8) or octet.toLong() }

private fun Long.longToIpv4(): String = (3 downTo 0).joinToString(".") { ((this shr (it * 8)) and 0xff).toString() }
