/*
 * Lists each stored credential together with the storage key it is kept under, which the cipher
 * also uses in its authenticated data.
 */
package com.privavio.app.data.net

enum class CredentialField(val storageKey: String) {
    SessionCookie("session_cookie"),
    CsrfToken("csrf_token"),
    DevicePrivateKey("device_private_key_b64"),
    DevicePublicKey("device_public_key_b64"),
    DeviceId("device_id"),
    Email("email")
}
