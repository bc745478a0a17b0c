package com.privavio.app.data.transport

/**
 * Accepts only an already verified profile; failing to establish a tun throws, never returns null.
 */
interface SharedTunProvider {
    suspend fun establishBlockingTun(profile: VerifiedTransportProfile): SharedTun
}
