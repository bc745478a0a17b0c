/*
 * Holds a transport profile body with its key, algorithm, signature and digest.
 */
package com.privavio.app.data.transport

data class SignedTransportProfileEnvelope(
    val envelopeVersion: Int,
    val keyId: String,
    val algorithm: String,
    val profile: TransportProfileBody,
    val signatureBase64: String,
    val envelopeSha256: String,
)
