package com.privavio.app.data.transport

/**
 * Accepts only an already verified profile; a null result means no tun was returned.
 */
interface SharedTunProvider {
    suspend fun establishBlockingTun(profile: VerifiedTransportProfile): SharedTun?
}
