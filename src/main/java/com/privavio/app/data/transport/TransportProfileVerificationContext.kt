package com.privavio.app.data.transport

import java.time.Instant

/**
 * Immutable facts used while a profile is being verified.
 */
data class TransportProfileVerificationContext(
    val now: Instant,
    val ownerUserId: Long,
    val deviceId: Long,
    val devicePublicKey: String,
    val minimumRevision: Long,
)
