package com.privavio.app.data

/**
 * Confirms that a freshly opened tunnel has completed a handshake during the
 * current attempt. A bounded clock skew tolerance applies only to this first
 * confirmation, not to live-session health checks.
 */
internal class HandshakeHealthPolicy(
    private val initialClockSkewToleranceMillis: Long,
    private val staleAfterMillis: Long,
    private val trafficActivityGraceMillis: Long,
    private val remoteVerificationGraceMillis: Long,
) {
    /**
     * A timestamp of zero or less means no handshake has happened yet. The tolerance admits a
     * handshake slightly before the attempt started. With a start of 10_000 and a tolerance of
     * 2_000, a handshake at 8_000 counts, but one at 7_999 does not.
     */
    fun confirmsAttempt(
        latestHandshakeMillis: Long,
        attemptStartedMillis: Long,
    ): Boolean = latestHandshakeMillis > 0 &&
        latestHandshakeMillis >= attemptStartedMillis - initialClockSkewToleranceMillis

    /**
     * After a confirmed handshake, the tunnel stays healthy as long as the
     * handshake, inbound traffic or remote peer verification has progressed
     * recently enough. Any negative age makes the tunnel unhealthy.
     */
    fun isHealthy(
        hasConfirmedHandshake: Boolean,
        millisSinceHandshakeProgress: Long,
        millisSinceInboundTrafficProgress: Long,
        millisSinceRemotePeerVerification: Long,
    ): Boolean = hasConfirmedHandshake &&
        millisSinceHandshakeProgress >= 0 &&
        millisSinceInboundTrafficProgress >= 0 &&
        millisSinceRemotePeerVerification >= 0 && (
        millisSinceHandshakeProgress <= staleAfterMillis ||
            millisSinceInboundTrafficProgress <= trafficActivityGraceMillis ||
            millisSinceRemotePeerVerification <= remoteVerificationGraceMillis
    )
}
