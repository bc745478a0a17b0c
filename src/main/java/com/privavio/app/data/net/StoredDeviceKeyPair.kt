/*
 * Holds a device's private and public keys as Base64-encoded strings.
 */
package com.privavio.app.data.net

data class StoredDeviceKeyPair(
    val privateKeyBase64: String,
    val publicKeyBase64: String,
)
