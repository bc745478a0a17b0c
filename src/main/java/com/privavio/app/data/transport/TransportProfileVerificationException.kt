package com.privavio.app.data.transport

/**
 * Raised when a transport profile fails verification.
 */
internal class TransportProfileVerificationException(
    message: String,
    cause: Throwable? = null,
) : SecurityException(message, cause)
