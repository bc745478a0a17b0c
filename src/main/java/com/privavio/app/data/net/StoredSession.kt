/*
 * Holds a session cookie together with its CSRF token.
 */
package com.privavio.app.data.net

data class StoredSession(
    val sessionCookie: String,
    val csrfToken: String,
)
