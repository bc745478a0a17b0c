/*
 * Supplies a P-256 key generated once when the object is first used, a verifier that pins it, a
 * verification context, a complete profile body, and signed envelopes. sign signs the envelope
 * with empty signature and digest fields, moves S into its low half, and hands the raw signature
 * to withSignature. withSignature sets the signature and recomputes envelopeSha256, so a test can
 * attach an old signature to a changed body and still get a matching digest.
 */
package com.privavio.app.data.transport

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64

/** A P-256 key that tests pin in P256SignedTransportProfileVerifier, and profiles signed with it. */
internal object SignedProfileFixture {
    private val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * The curve order n, used to move S between its low and high halves.
     */
    private val order = (key.public as ECPublicKey).params.order
    val spki: ByteArray = key.public.encoded
    /**
     * The lowercase hex SHA-256 of the SPKI encoding, the id form the verifier requires for a pin.
     */
    val keyId = hex(spki)
    const val OWNER = 7L
    const val DEVICE = 11L
    val devicePublicKey: String = Base64.getEncoder().encodeToString(ByteArray(32) { 1 })
    /**
     * Truncated to whole seconds; context defaults to one second after this, inside the one-hour
     * validity.
     */
    val issuedAt: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    fun verifier() = P256SignedTransportProfileVerifier(mapOf(keyId to spki))

    fun context(now: Instant = issuedAt.plusSeconds(1), deviceId: Long = DEVICE, devicePublicKey: String = this.devicePublicKey) =
        TransportProfileVerificationContext(now, OWNER, deviceId, devicePublicKey, 0L)

    /**
     * endpoint feeds the allowlist and both transports, so one bad address reaches every address
     * check.
     */
    fun body(revision: Long = 1L, endpoint: String = "127.0.0.1") = TransportProfileBody(
        schemaVersion = 1, profileId = "A".repeat(43), revision = revision, issuedAt = issuedAt,
        expiresAt = issuedAt.plus(Duration.ofHours(1)), ownerUserId = OWNER, deviceId = DEVICE,
        devicePublicKey = devicePublicKey, platform = "android", serverId = "helsinki",
        fallbackMode = TransportFallbackPolicy.AwgThenVlessReality, endpointIpv4Allowlist = listOf(endpoint),
        awg = AwgTransportProfile(
            endpoint, 443, "127.0.0.1", listOf("0.0.0.0/0", "::/0"), listOf("127.0.0.1"), 1380,
            Base64.getEncoder().encodeToString(ByteArray(32) { 2 }),
            AwgObfuscationProfile(4, 40, 70, 15, 24, 0, 0, "1", "2", "3", "4"),
        ),
        reality = RealityTransportProfile(
            endpoint, 443, "0f8fad5b-d9cb-469f-a165-70867728950e",
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { 3 }), "6ba85179e30d4fc2",
            "www.privavio.test", "chrome", "xtls-rprx-vision", "raw", "none", "reality",
        ),
    )

    /** Signs raw r||s with low S; highS gives the equally valid but malleable n - s form. */
    fun sign(body: TransportProfileBody, keyId: String = this.keyId, highS: Boolean = false): SignedTransportProfileEnvelope {
        // Signed over the envelope with empty signature and digest fields.
        val unsigned = SignedTransportProfileEnvelope(1, keyId, "ecdsa-p256-sha256-p1363", body, "", "")
        val raw = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(key.private)
            update(SignedTransportProfileCanonicalEncoding.encode(unsigned))
            sign()
        }
        // P1363 output is r then s, 32 bytes each; an s above n/2 becomes n - s, so s always ends
        // in the low half, for example s = n - 1 becomes 1.
        val s = BigInteger(1, raw.copyOfRange(32, 64)).let { if (it > order.shiftRight(1)) order - it else it }
        // highS turns the low s back into n - s, still valid for the same r.
        val signature = raw.copyOfRange(0, 32) + fixed32(if (highS) order - s else s)
        return withSignature(unsigned, signature)
    }

    fun withSignature(envelope: SignedTransportProfileEnvelope, signature: ByteArray): SignedTransportProfileEnvelope {
        val signed = envelope.copy(signatureBase64 = Base64.getEncoder().encodeToString(signature))
        // The digest is computed over the envelope with its signature already set.
        return signed.copy(envelopeSha256 = SignedTransportProfileDigest.computeSha256(signed))
    }

    /**
     * toByteArray may add a leading sign byte or return fewer than 32 bytes; keeping the last 32
     * and left-padding with zeros always gives exactly 32.
     */
    private fun fixed32(value: BigInteger) = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
