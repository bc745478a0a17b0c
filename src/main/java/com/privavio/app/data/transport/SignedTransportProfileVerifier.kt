/*
 * Checks an envelope against a context and returns the verified profile, throwing
 * TransportProfileVerificationException on rejection.
 */
package com.privavio.app.data.transport

interface SignedTransportProfileVerifier {
    @Throws(TransportProfileVerificationException::class)
    fun verify(
        envelope: SignedTransportProfileEnvelope,
        context: TransportProfileVerificationContext,
    ): VerifiedTransportProfile
}
