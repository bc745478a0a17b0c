/*
 * Verifies a signed transport-profile envelope against a fixed set of pinned P-256 keys, and
 * returns the profile with its digest only when every check passes. The constructor checks each
 * pinned key's ID against its SPKI bytes and its curve before storing it. verify then snapshots
 * the envelope and checks version, algorithm and key ID. It validates the profile body against the
 * caller's context, compares the claimed digest with a recomputed one, and last checks the
 * fixed-width r||s signature over the canonical encoding. That signature is re-encoded as DER for
 * the JCA Signature call, and any failure surfaces as TransportProfileVerificationException.
 */
package com.privavio.app.data.transport

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Collections
import java.util.UUID

/**
 * The constructor takes a map from key ID to DER-encoded SubjectPublicKeyInfo bytes.
 */
class P256SignedTransportProfileVerifier(
    pinnedSubjectPublicKeys: Map<String, ByteArray>,
) : SignedTransportProfileVerifier {
    private val pinnedKeys: Map<String, ECPublicKey>

    init {
        pinnedKeys = buildMap {
            pinnedSubjectPublicKeys.forEach { (keyId, spki) ->
                require(keyId.matches(KEY_ID)) { "Pinned transport-profile key ID is invalid" }
                // The key ID is a fingerprint: it must equal spki.sha256Hex(), so a map entry
                // cannot pair one key's bytes with another key's ID.
                require(spki.sha256Hex() == keyId) { "Pinned transport-profile key ID does not match SPKI" }
                // copyOf keeps the key spec from sharing the caller's array.
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki.copyOf()))
                    as? ECPublicKey ?: throw IllegalArgumentException("Pinned transport-profile key is not EC")
                // Only curve, generator, order and cofactor are compared, because ECParameterSpec
                // instances from different providers may not be equal objects.
                require(key.params.hasSameCurveAs(p256Parameters())) { "Pinned transport-profile key is not NIST P-256" }
                put(keyId, key)
            }
        }
        // An empty map is rejected, so a verifier that can accept nothing is never built.
        require(pinnedKeys.isNotEmpty()) { "At least one transport-profile signing key must be pinned" }
    }

    override fun verify(
        envelope: SignedTransportProfileEnvelope,
        context: TransportProfileVerificationContext,
    ): VerifiedTransportProfile {
        try {
            // Lists are copied into unmodifiable snapshots, so validation, digest and canonical
            // encoding all read the same contents.
            val immutable = envelope.immutableCopy()
            require(immutable.envelopeVersion == 1) { "Unsupported transport-profile envelope" }
            require(immutable.algorithm == REQUIRED_ALGORITHM) { "Unsupported transport-profile signature algorithm" }
            require(immutable.keyId.matches(KEY_ID)) { "Transport-profile key ID is invalid" }
            val key = pinnedKeys[immutable.keyId]
            // An unknown key ID ends here, before any profile parsing or signature work.
            checkNotNull(key) { "Transport-profile signing key is not pinned" }
            validateProfile(immutable.profile, context)
            // The signature must decode to exactly 64 bytes: r then s, 32 bytes each.
            val signature = decodeCanonicalBase64(immutable.signatureBase64, expectedBytes = 64, field = "signature")
            val canonical = SignedTransportProfileCanonicalEncoding.encode(immutable)
            // The claimed digest must have the same shape as a key ID, 64 lowercase hex
            // characters.
            require(immutable.envelopeSha256.matches(KEY_ID)) { "Transport-profile digest is invalid" }
            val computedDigest = SignedTransportProfileDigest.computeSha256(immutable)
            require(
                MessageDigest.isEqual(immutable.envelopeSha256.toByteArray(Charsets.US_ASCII), computedDigest.toByteArray(Charsets.US_ASCII)),
            ) { "Transport-profile digest mismatch" }
            // The signature covers the canonical encoding, not the digest string, so the digest
            // check alone proves nothing about origin.
            require(verifyP1363(key, canonical, signature)) { "Transport-profile signature verification failed" }
            // The recomputed digest is returned; at this point it equals the envelope's own value.
            return VerifiedTransportProfile(immutable.profile, computedDigest)
        } catch (error: TransportProfileVerificationException) {
            // Verification exceptions pass through unchanged, so they are not wrapped twice.
            throw error
        } catch (error: Exception) {
            // Every other failure, including failed require and checkNotNull calls, is wrapped
            // under one generic message, with the cause kept.
            throw TransportProfileVerificationException("Signed transport profile was rejected", error)
        }
    }

    private fun validateProfile(profile: TransportProfileBody, context: TransportProfileVerificationContext) {
        require(context.ownerUserId > 0L && context.deviceId > 0L && context.minimumRevision >= 0L)
        require(profile.schemaVersion == 1)
        require(profile.profileId.matches(PROFILE_ID))
        require(profile.revision > 0L && profile.revision >= context.minimumRevision)
        require(profile.ownerUserId == context.ownerUserId && profile.deviceId == context.deviceId)
        require(profile.devicePublicKey == context.devicePublicKey)
        require(profile.platform == "android")
        require(profile.serverId.matches(STABLE_ID))
        // Both timestamps must be whole multiples of 100 ns: nano 123456700 passes, 123456789
        // fails.
        require(profile.issuedAt.nano % 100 == 0 && profile.expiresAt.nano % 100 == 0)
        require(profile.expiresAt > profile.issuedAt)
        require(Duration.between(profile.issuedAt, profile.expiresAt) <= Duration.ofHours(24L))
        // now may be up to 5 minutes before issuedAt and must be strictly before expiresAt; with
        // issuedAt at 12:00, 11:56 passes and 11:54 fails.
        require(context.now >= profile.issuedAt.minus(Duration.ofMinutes(5L)) && context.now < profile.expiresAt)
        decodeCanonicalBase64(profile.devicePublicKey, expectedBytes = 32, field = "device public key")
        require(profile.endpointIpv4Allowlist.isNotEmpty() && profile.endpointIpv4Allowlist.size <= 8)
        require(profile.endpointIpv4Allowlist.distinct().size == profile.endpointIpv4Allowlist.size)
        profile.endpointIpv4Allowlist.forEach { require(it.isCanonicalIpv4()) }
        // Along with the distinct check, this enforces a single ordering by ipv4NumericValue, so a
        // reordered allowlist is rejected even with the same entries.
        require(profile.endpointIpv4Allowlist == profile.endpointIpv4Allowlist.sortedBy { it.ipv4NumericValue() })
        require(profile.awg.endpointIpv4.isCanonicalIpv4() && profile.awg.endpointIpv4 in profile.endpointIpv4Allowlist)
        require(profile.awg.endpointPort == 443 && profile.awg.assignedIpv4.isCanonicalIpv4())
        require(profile.awg.allowedIps == listOf("0.0.0.0/0", "::/0"))
        require(profile.awg.dns.isNotEmpty() && profile.awg.dns.size <= 2)
        require(profile.awg.dns.distinct().size == profile.awg.dns.size)
        profile.awg.dns.forEach { require(it.isCanonicalIpLiteral()) }
        require(profile.awg.mtu == 1380)
        decodeCanonicalBase64(profile.awg.serverPublicKey, expectedBytes = 32, field = "AWG public key")
        validateObfuscation(profile.awg.obfuscation)
        val reality = profile.reality
        // AWG-only profiles must carry no REALITY section and skip every remaining check.
        if (profile.fallbackMode == TransportFallbackPolicy.AwgOnly) {
            require(reality == null)
            return
        }
        require(profile.serverId in REALITY_SERVER_IDS) {
            "REALITY is not authorized for this ExampleVpn node"
        }
        require(reality != null)
        require(reality.endpointIpv4.isCanonicalIpv4() && reality.endpointIpv4 in profile.endpointIpv4Allowlist)
        require(reality.endpointPort == 443)
        // Round-tripping through UUID accepts only the lowercase hyphenated form, so an uppercase
        // user ID fails.
        require(UUID.fromString(reality.userId).toString() == reality.userId)
        decodeCanonicalBase64Url(reality.publicKey, expectedBytes = 32, field = "REALITY public key")
        require(reality.shortId.matches(Regex("^[0-9a-f]{16}$")))
        require(reality.serverName.isCanonicalDnsName())
        // For this server, both endpoints and the server name are pinned to constants.
        if (profile.serverId == "germany") {
            require(profile.awg.endpointIpv4 == GERMANY_ENDPOINT)
            require(reality.endpointIpv4 == GERMANY_ENDPOINT && reality.serverName == GERMANY_SNI)
        }
        // All five fields must match the fixed values, position by position.
        require(
            listOf(reality.fingerprint, reality.flow, reality.network, reality.encryption, reality.security) ==
                listOf("chrome", "xtls-rprx-vision", "raw", "none", "reality"),
        )
    }

    private fun validateObfuscation(value: AwgObfuscationProfile) {
        // All ranges are inclusive, and jmin must not exceed jmax: jmin 100 with jmax 50 fails.
        require(value.jc in 0..128)
        require(value.jmin in 0..1280)
        require(value.jmax in 0..1280)
        require(listOf(value.s1, value.s2, value.s3, value.s4).all { it in 0..128 })
        require(value.jmin <= value.jmax)
        listOf(value.h1, value.h2, value.h3, value.h4).forEach { require(it.isCanonicalUint32Range()) }
    }

    private fun verifyP1363(key: ECPublicKey, payload: ByteArray, signature: ByteArray): Boolean {
        // Both halves are read as unsigned big-endian integers.
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        // r and s must lie in [1, n-1], where n is the curve order.
        if (r <= BigInteger.ZERO || s <= BigInteger.ZERO || r >= key.params.order || s >= key.params.order) {
            return false
        }
        // Accept only the non-malleable low-S representation.
        if (s > key.params.order.shiftRight(1)) return false
        // The JCA verifier expects DER, so the P1363 halves are re-encoded first.
        return Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(payload)
        }.verify(derSignature(r, s))
    }

    private companion object {
        /**
         * Builds fresh secp256r1 parameters on each call; init calls it once per pinned key.
         */
        fun p256Parameters(): ECParameterSpec =
            AlgorithmParameters.getInstance("EC").run {
                init(ECGenParameterSpec("secp256r1"))
                getParameterSpec(ECParameterSpec::class.java)
            }

        private fun ECParameterSpec.hasSameCurveAs(other: ECParameterSpec): Boolean =
            curve == other.curve &&
                generator == other.generator &&
                order == other.order &&
                cofactor == other.cofactor

        private fun SignedTransportProfileEnvelope.immutableCopy(): SignedTransportProfileEnvelope =
            copy(
                profile = profile.copy(
                    endpointIpv4Allowlist = profile.endpointIpv4Allowlist.immutable(),
                    awg = profile.awg.copy(
                        allowedIps = profile.awg.allowedIps.immutable(),
                        dns = profile.awg.dns.immutable(),
                    ),
                    reality = profile.reality?.copy(),
                ),
            )

        /**
         * Copying into a new ArrayList means later changes to the source list do not show through.
         */
        private fun <T> List<T>.immutable(): List<T> = Collections.unmodifiableList(ArrayList(this))

        private val KEY_ID = Regex("^[0-9a-f]{64}$")
        /**
         * Exactly 43 characters from the base64url alphabet.
         */
        private val PROFILE_ID = Regex("^[A-Za-z0-9_-]{43}$")
        /**
         * Between 1 and 64 characters; the first must be a lowercase letter or digit.
         */
        private val STABLE_ID = Regex("^[a-z0-9][a-z0-9-]{0,63}$")

        /**
         * The only server IDs allowed to carry a REALITY section.
         */
        internal val REALITY_SERVER_IDS = setOf("germany", "helsinki", "turkey", "switzerland-infomaniak-2")

        fun derSignature(r: BigInteger, s: BigInteger): ByteArray {
            // toByteArray yields the minimal two's-complement form, with a leading 0x00 when the
            // top bit is set, which is the DER INTEGER content.
            val rDer = r.toByteArray()
            val sDer = s.toByteArray()
            val sequenceLength = rDer.size + sDer.size + 4
            // Each half is at most 33 bytes, so the length is at most 33+33+4 = 70, and the single
            // short-form length byte always fits.
            require(sequenceLength < 128)
            return byteArrayOf(0x30, sequenceLength.toByte(), 0x02, rDer.size.toByte()) +
                rDer + byteArrayOf(0x02, sDer.size.toByte()) + sDer
        }
        /**
         * The envelope's algorithm field must equal this string exactly.
         */
        const val REQUIRED_ALGORITHM = "ecdsa-p256-sha256-p1363"
        const val GERMANY_ENDPOINT = "203.0.113.15"
        const val GERMANY_SNI = "www.hetzner.com"
    }
}
