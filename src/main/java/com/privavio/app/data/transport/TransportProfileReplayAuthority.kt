/*
 * A suspending check that reports, as a Boolean, whether a verified profile is accepted.
 */
package com.privavio.app.data.transport

interface TransportProfileReplayAuthority {
    suspend fun accept(profile: VerifiedTransportProfile): Boolean
}
