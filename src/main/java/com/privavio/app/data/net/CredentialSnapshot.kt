/*
 * Holds an optional value for each credential and converts the values into a map keyed by field.
 */
package com.privavio.app.data.net

data class CredentialSnapshot(
    val sessionCookie: String? = null,
    val csrfToken: String? = null,
    val devicePrivateKeyBase64: String? = null,
    val devicePublicKeyBase64: String? = null,
    val deviceId: Long? = null,
    val email: String? = null
) {
    /**
     * Null properties are skipped, so an all-null snapshot gives an empty map. The deviceId is
     * stored as decimal text, so 42L becomes "42".
     */
    fun asFieldMap(): Map<CredentialField, String> = buildMap {
        sessionCookie?.let { put(CredentialField.SessionCookie, it) }
        csrfToken?.let { put(CredentialField.CsrfToken, it) }
        devicePrivateKeyBase64?.let { put(CredentialField.DevicePrivateKey, it) }
        devicePublicKeyBase64?.let { put(CredentialField.DevicePublicKey, it) }
        deviceId?.let { put(CredentialField.DeviceId, it.toString()) }
        email?.let { put(CredentialField.Email, it) }
    }
}
