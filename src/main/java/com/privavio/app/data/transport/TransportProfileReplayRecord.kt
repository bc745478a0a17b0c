/*
 * Immutable value pairing a revision with an envelope digest string, equal when both fields match.
 */
package com.privavio.app.data.transport

data class TransportProfileReplayRecord(
    val revision: Long,
    val envelopeSha256: String,
)
