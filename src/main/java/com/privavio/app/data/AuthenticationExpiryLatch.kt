package com.privavio.app.data

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Once marked expired, authentication stays required, whatever the credentials say, until
 * clearAfterFreshAuthentication runs.
 */
class AuthenticationExpiryLatch {
    /**
     * Atomic so marks and resets made on different threads are seen at once.
     */
    private val expired = AtomicBoolean(false)

    fun markExpired() {
        expired.set(true)
    }

    /**
     * Authentication is required while the session is marked expired or when
     * the credentials are not authenticated.
     */
    fun requiresAuthentication(credentialsAuthenticated: Boolean): Boolean =
        expired.get() || !credentialsAuthenticated

    /**
     * Marks the session expired before clearing it, so a failing [clearSession]
     * cannot prevent the latch. Returns that failure, if any.
     */
    fun markExpiredAndTryClear(clearSession: () -> Unit): Throwable? {
        markExpired()
        // A clearSession failure is returned, not thrown. The latch is already set by this point.
        return runCatching(clearSession).exceptionOrNull()
    }

    /**
     * Resets the expiry latch once authentication has succeeded again.
     */
    fun clearAfterFreshAuthentication() {
        expired.set(false)
    }
}
