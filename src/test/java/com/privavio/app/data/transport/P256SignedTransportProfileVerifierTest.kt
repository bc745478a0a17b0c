/*
 * Tests P256SignedTransportProfileVerifier with the fixture's pinned key. An intact envelope
 * verifies and keeps its profile and digest, and each single change is rejected. rejected asserts
 * a TransportProfileVerificationException for an envelope and a context; the default context is
 * the fixture's valid one.
 */
package com.privavio.app.data.transport

import com.privavio.app.data.transport.SignedProfileFixture.body
import com.privavio.app.data.transport.SignedProfileFixture.context
import com.privavio.app.data.transport.SignedProfileFixture.sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class P256SignedTransportProfileVerifierTest {
    private val verifier = SignedProfileFixture.verifier()

    private fun rejected(envelope: SignedTransportProfileEnvelope, context: TransportProfileVerificationContext = context()) {
        assertThrows(TransportProfileVerificationException::class.java) { verifier.verify(envelope, context) }
    }

    @Test
    fun acceptsOnlyTheIntactEnvelopeSignedByAPinnedKey() {
        val envelope = sign(body())
        val verified = verifier.verify(envelope, context())
        assertEquals(envelope.envelopeSha256, verified.envelopeSha256)
        assertEquals(envelope.profile, verified.profile)

        // A wrong envelope digest on its own is enough to reject.
        rejected(envelope.copy(envelopeSha256 = "0".repeat(64)))
        // A changed profile under the old signature, with its digest brought up to date.
        rejected(SignedProfileFixture.withSignature(envelope.copy(profile = body(revision = 2)), java.util.Base64.getDecoder().decode(envelope.signatureBase64)))
        // The high-S form is also a valid ECDSA signature, so rejecting it shows that only the
        // low-S form is accepted.
        rejected(sign(body(), highS = true))
        // An unpinned key id fails even though the signature is good.
        rejected(sign(body(), keyId = "ab".repeat(32)))
        // The installed trust pins its own key only.
        assertThrows(TransportProfileVerificationException::class.java) {
            InstalledTransportProfileTrust.verifier().verify(envelope, context())
        }
        // The pinned id must be the SHA-256 of the SPKI it maps to; any other id is refused at
        // construction.
        assertThrows(IllegalArgumentException::class.java) {
            P256SignedTransportProfileVerifier(mapOf("ab".repeat(32) to SignedProfileFixture.spki))
        }
    }

    @Test
    fun enforcesExpiryDeviceBindingAndCanonicalAddresses() {
        val envelope = sign(body())
        // Rejected at exactly expiresAt, 301 seconds before issuedAt, for another device id, and
        // for a different device public key.
        rejected(envelope, context(now = envelope.profile.expiresAt))
        rejected(envelope, context(now = envelope.profile.issuedAt.minusSeconds(301)))
        rejected(envelope, context(deviceId = SignedProfileFixture.DEVICE + 1))
        rejected(envelope, context(devicePublicKey = java.util.Base64.getEncoder().encodeToString(ByteArray(32))))
        // A leading zero in an octet and an octet above 255 are both refused as IPv4 addresses.
        rejected(sign(body(endpoint = "127.0.0.01")))
        rejected(sign(body(endpoint = "127.0.0.256")))
    }
}
