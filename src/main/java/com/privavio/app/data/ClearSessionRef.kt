/*
 * Wraps the credential store's clearSession call as a no-argument function value.
 */
package com.privavio.app.data

import com.privavio.app.data.net.SecureCredentialStore

class ClearSessionRef(private val store: SecureCredentialStore) : () -> Unit {
    override fun invoke() = store.clearSession()
}
