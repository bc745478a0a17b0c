/*
 * Computes a SHA-256 over three length-prefixed blocks: its own domain string, the canonical
 * envelope encoding and the decoded signature bytes. The result is returned through sha256Hex.
 */
package com.privavio.app.data.transport

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object SignedTransportProfileDigest {
    private const val DOMAIN = "PrivaVio.SignedTransportProfileEnvelopeDigest.v1"

    fun computeSha256(envelope: SignedTransportProfileEnvelope): String {
        // The signature is decoded before any hashing, with 64 passed as the expected size.
        val signature = decodeCanonicalBase64(envelope.signatureBase64, 64, "signature")
        val payload = ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { stream ->
                stream.writeSized(DOMAIN.toByteArray())
                stream.writeSized(SignedTransportProfileCanonicalEncoding.encode(envelope))
                stream.writeSized(signature)
            }
            output.toByteArray()
        }
        return payload.sha256Hex()
    }

    /**
     * Uses the same framing as the canonical encoder's writeBytes: an int length, then the bytes.
     */
    private fun DataOutputStream.writeSized(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }
}
