package com.privavio.app.data.transport

/** Transport profile together with the SHA-256 of its envelope. */
data class VerifiedTransportProfile(
    val profile: TransportProfileBody,
    val envelopeSha256: String,
)
