/*
 * Typed access to credentials kept in a CredentialVault. A single field is stored as a string, and
 * assigning null removes it. Paired fields are written, read and removed together through the
 * vault's batch calls. Loads reject stored state that is half present: they call the vault's
 * latchFault instead of returning partial data.
 */
package com.privavio.app.data.net

import android.content.Context

class SecureCredentialStore(private val vault: CredentialVault) {
    constructor(context: Context) : this(createCredentialVault(context))

    /**
     * The setters for the session and keypair fields are private, so outside code writes these
     * only in pairs through storeSession and storeDeviceKeyPair.
     */
    var sessionCookie: String?
        get() = vault.read(CredentialField.SessionCookie)
        private set(value) = set(CredentialField.SessionCookie, value)

    var csrfToken: String?
        get() = vault.read(CredentialField.CsrfToken)
        private set(value) = set(CredentialField.CsrfToken, value)

    var devicePrivateKeyBase64: String?
        get() = vault.read(CredentialField.DevicePrivateKey)
        private set(value) = set(CredentialField.DevicePrivateKey, value)

    var devicePublicKeyBase64: String?
        get() = vault.read(CredentialField.DevicePublicKey)
        private set(value) = set(CredentialField.DevicePublicKey, value)

    var deviceId: Long?
        get() {
            val value = vault.read(CredentialField.DeviceId) ?: return null
            // Example: "42" gives 42, while "-3" or "abc" goes to latchFault.
            return value.toLongOrNull()?.takeIf { it >= 0L }
                ?: vault.latchFault("Stored device id is invalid")
        }
        set(value) {
            // Throws IllegalArgumentException for a negative id. Null removes the field.
            require(value == null || value >= 0L) { "Device id must be nonnegative" }
            set(CredentialField.DeviceId, value?.toString())
        }

    var email: String?
        get() = vault.read(CredentialField.Email)
        set(value) = set(CredentialField.Email, value)

    /**
     * Goes through loadSession, so an incomplete session also reaches latchFault.
     */
    val isAuthenticated: Boolean get() = loadSession() != null

    fun loadSession(): StoredSession? {
        val values = vault.readAll(setOf(CredentialField.SessionCookie, CredentialField.CsrfToken))
        val cookie = values[CredentialField.SessionCookie]
        val token = values[CredentialField.CsrfToken]
        // Both absent means logged out. Example: cookie "a" with no token, or a blank token, is
        // incomplete.
        if (cookie == null && token == null) return null
        if (cookie.isNullOrBlank() || token.isNullOrBlank()) {
            vault.latchFault("Stored session state is incomplete")
        }
        return StoredSession(cookie, token)
    }

    /**
     * Both values go in one writeAll so they are stored as a pair.
     */
    fun storeSession(sessionCookie: String, csrfToken: String) {
        require(sessionCookie.isNotBlank() && csrfToken.isNotBlank()) {
            "Session cookie and CSRF token must be nonblank"
        }
        vault.writeAll(
            mapOf(
                CredentialField.SessionCookie to sessionCookie,
                CredentialField.CsrfToken to csrfToken,
            ),
        )
    }

    fun storeDeviceKeyPair(privateKeyBase64: String, publicKeyBase64: String) {
        require(privateKeyBase64.isNotBlank() && publicKeyBase64.isNotBlank()) {
            "Device keypair must be nonblank"
        }
        vault.writeAll(
            mapOf(
                CredentialField.DevicePrivateKey to privateKeyBase64,
                CredentialField.DevicePublicKey to publicKeyBase64,
            ),
        )
    }

    fun loadDeviceKeyPair(): StoredDeviceKeyPair? {
        val values = vault.readAll(
            setOf(CredentialField.DevicePrivateKey, CredentialField.DevicePublicKey, CredentialField.DeviceId),
        )
        val privateKey = values[CredentialField.DevicePrivateKey]
        val publicKey = values[CredentialField.DevicePublicKey]
        val hasDeviceId = values[CredentialField.DeviceId] != null
        // A device id that is stored without either key is treated as inconsistent.
        if (privateKey == null && publicKey == null) {
            if (hasDeviceId) vault.latchFault("Stored device id has no device keypair")
            return null
        }
        // One key missing or blank is also a fault.
        if (privateKey.isNullOrBlank() || publicKey.isNullOrBlank()) {
            vault.latchFault("Stored device keypair is incomplete")
        }
        return StoredDeviceKeyPair(privateKey, publicKey)
    }

    /**
     * Leaves the device identity in place, so logging out keeps the device keys.
     */
    fun clearSession() {
        vault.removeAll(setOf(CredentialField.SessionCookie, CredentialField.CsrfToken))
    }

    fun clearDeviceIdentity() {
        vault.removeAll(
            setOf(
                CredentialField.DeviceId,
                CredentialField.DevicePrivateKey,
                CredentialField.DevicePublicKey,
            ),
        )
    }

    /**
     * Null means remove, so a nullable property assignment can clear a field.
     */
    private fun set(field: CredentialField, value: String?) {
        if (value == null) vault.remove(field) else vault.write(field, value)
    }
}
