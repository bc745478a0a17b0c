/*
 * Reports credential storage failures as an IllegalStateException, with an optional cause.
 */
package com.privavio.app.data.net

class CredentialStoreException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
