package com.privavio.app.data.net

import com.privavio.app.data.transport.AwgObfuscationProfile
import com.privavio.app.data.transport.AwgTransportProfile
import com.privavio.app.data.transport.RealityTransportProfile
import com.privavio.app.data.transport.SignedTransportProfileEnvelope
import com.privavio.app.data.transport.TransportFallbackPolicy
import com.privavio.app.data.transport.TransportProfileBody
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * Reads the provisioned peer's "signed_transport_profile" object as sent; nothing is checked here,
 * the verifier does that.
 */
internal fun parseSignedTransportProfile(json: JSONObject): SignedTransportProfileEnvelope {
    // The three nested objects and the fallback number are taken out before the constructor call,
    // and the code below reads from them. If any of them is missing, parsing stops here before
    // anything is built.
    val profile = json.getJSONObject("profile")
    val awg = profile.getJSONObject("awg")
    val obfuscation = awg.getJSONObject("obfuscation")
    // This number is later matched against each TransportFallbackPolicy's wireValue. The policy is
    // chosen only when exactly one entry has that wireValue; no match or several matches make
    // single throw.
    val fallbackMode = profile.getInt("fallback_mode")
    // The envelope fields come from the outer object and the body from "profile". signature and
    // envelope_sha256 are kept as the server's text and are not decoded. reality is null when its
    // key is missing or JSON null; otherwise it must be an object with every REALITY key present.
    return SignedTransportProfileEnvelope(
        envelopeVersion = json.getInt("envelope_version"),
        keyId = json.getString("key_id"),
        algorithm = json.getString("algorithm"),
        profile = TransportProfileBody(
            schemaVersion = profile.getInt("schema_version"),
            profileId = profile.getString("profile_id"),
            revision = profile.getLong("revision"),
            issuedAt = Instant.parse(profile.getString("issued_at")),
            expiresAt = Instant.parse(profile.getString("expires_at")),
            ownerUserId = profile.getLong("owner_user_id"),
            deviceId = profile.getLong("device_id"),
            devicePublicKey = profile.getString("device_public_key"),
            platform = profile.getString("platform"),
            serverId = profile.getString("server_id"),
            fallbackMode = TransportFallbackPolicy.entries.single { it.wireValue == fallbackMode },
            endpointIpv4Allowlist = profile.getJSONArray("endpoint_ipv4_allowlist").strings(),
            awg = AwgTransportProfile(
                endpointIpv4 = awg.getString("endpoint_ipv4"),
                endpointPort = awg.getInt("endpoint_port"),
                assignedIpv4 = awg.getString("assigned_ipv4"),
                allowedIps = awg.getJSONArray("allowed_ips").strings(),
                dns = awg.getJSONArray("dns").strings(),
                mtu = awg.getInt("mtu"),
                serverPublicKey = awg.getString("server_public_key"),
                obfuscation = AwgObfuscationProfile(
                    jc = obfuscation.getInt("jc"),
                    jmin = obfuscation.getInt("jmin"),
                    jmax = obfuscation.getInt("jmax"),
                    s1 = obfuscation.getInt("s1"),
                    s2 = obfuscation.getInt("s2"),
                    s3 = obfuscation.getInt("s3"),
                    s4 = obfuscation.getInt("s4"),
                    h1 = obfuscation.getString("h1"),
                    h2 = obfuscation.getString("h2"),
                    h3 = obfuscation.getString("h3"),
                    h4 = obfuscation.getString("h4"),
                ),
            ),
            reality = if (profile.isNull("reality")) null else profile.getJSONObject("reality").let { reality ->
                RealityTransportProfile(
                    endpointIpv4 = reality.getString("endpoint_ipv4"),
                    endpointPort = reality.getInt("endpoint_port"),
                    userId = reality.getString("user_id"),
                    publicKey = reality.getString("public_key"),
                    shortId = reality.getString("short_id"),
                    serverName = reality.getString("server_name"),
                    fingerprint = reality.getString("fingerprint"),
                    flow = reality.getString("flow"),
                    network = reality.getString("network"),
                    encryption = reality.getString("encryption"),
                    security = reality.getString("security"),
                )
            },
        ),
        signatureBase64 = json.getString("signature"),
        envelopeSha256 = json.getString("envelope_sha256"),
    )
}

/**
 * Reads each element with getString in index order, so list order follows the array and an empty
 * array gives an empty list.
 */
private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
