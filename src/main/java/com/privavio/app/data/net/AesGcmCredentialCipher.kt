/*
 * Encrypts and decrypts credential strings with AES-GCM and binds each one to its field through
 * authenticated data. The result is a text envelope of the form "v1:<iv hex>:<ciphertext hex>".
 * Every call asks the key provider for a key. On encryption the cipher chooses the IV, and on
 * decryption the IV is read back from the envelope. Sizes are checked before any crypto runs, and
 * finally blocks zero the byte buffers.
 */
package com.privavio.app.data.net

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AesGcmCredentialCipher(
    private val keyProvider: () -> SecretKey
) : CredentialCipher {
    override fun encrypt(field: CredentialField, plaintext: String): String {
        val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
        try {
            // The limit is counted in UTF-8 bytes, not characters, so this check stays in step
            // with the ciphertext ceiling that decrypt enforces.
            require(plaintextBytes.size <= MAX_PLAINTEXT_BYTES) {
                "Credential exceeds maximum size"
            }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, keyProvider())
            // AAD must be supplied before doFinal. Because it includes the field's storage key, an
            // envelope made for one field fails tag verification when decrypted as another field.
            cipher.updateAAD(aad(field))
            val ciphertext = cipher.doFinal(plaintextBytes)
            // The cipher is initialised without parameters, so the IV generated by the provider is
            // read back here and stored in the envelope.
            val iv = cipher.iv ?: error("AES-GCM provider returned no IV")
            require(iv.size == IV_BYTES) { "AES-GCM provider returned an invalid IV length" }
            return try {
                "$ENVELOPE_VERSION:${iv.toHex()}:${ciphertext.toHex()}"
            } finally {
                iv.fill(0)
                ciphertext.fill(0)
            }
        } finally {
            plaintextBytes.fill(0)
        }
    }

    override fun decrypt(field: CredentialField, envelope: String): String {
        require(envelope.length <= MAX_ENVELOPE_CHARS) { "Credential envelope is too large" }
        val parts = envelope.split(':')
        require(parts.size == 3 && parts[0] == ENVELOPE_VERSION) {
            "Credential envelope format is invalid"
        }
        val iv = parts[1].hexToBytes()
        val ciphertext = parts[2].hexToBytes()
        require(iv.size == IV_BYTES) { "Credential IV length is invalid" }
        // GCM appends a 16-byte tag, so an empty credential still gives 16 bytes; fewer than that
        // cannot be valid.
        require(ciphertext.size in TAG_BYTES..MAX_CIPHERTEXT_BYTES) {
            "Credential ciphertext length is invalid"
        }
        val plaintextBytes = try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, keyProvider(), GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(aad(field))
            cipher.doFinal(ciphertext)
        } finally {
            iv.fill(0)
            ciphertext.fill(0)
        }
        try {
            require(plaintextBytes.size <= MAX_PLAINTEXT_BYTES) {
                "Credential plaintext is too large"
            }
            return String(plaintextBytes, Charsets.UTF_8)
        } finally {
            plaintextBytes.fill(0)
        }
    }

    private fun aad(field: CredentialField): ByteArray =
        "privavio:credential:v2:${field.storageKey}".toByteArray(Charsets.UTF_8)

    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }

    private fun String.hexToBytes(): ByteArray {
        // Only lowercase hex is accepted, so each envelope has exactly one accepted spelling.
        require(length % 2 == 0 && all { it in '0'..'9' || it in 'a'..'f' }) {
            "Credential envelope is not canonical lowercase hex"
        }
        return ByteArray(length / 2) { index ->
            substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val ENVELOPE_VERSION = "v1"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        const val TAG_BYTES = TAG_BITS / 8
        const val MAX_PLAINTEXT_BYTES = 64 * 1024
        const val MAX_CIPHERTEXT_BYTES = MAX_PLAINTEXT_BYTES + TAG_BYTES
        /**
         * Example: 3 for "v1:" plus 24 for the IV plus 1 separator plus (65536 + 16) × 2 = 131104
         * gives 131132 characters.
         */
        const val MAX_ENVELOPE_CHARS = "$ENVELOPE_VERSION:".length +
            IV_BYTES * 2 + 1 + MAX_CIPHERTEXT_BYTES * 2
    }
}
