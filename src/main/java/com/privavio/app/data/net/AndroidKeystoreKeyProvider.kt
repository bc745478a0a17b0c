/*
 * Finds the AES key stored under an alias in the Android Keystore, or generates a 256-bit GCM key
 * there when none exists. Lookup and generation run under one lock held in the companion object,
 * so every instance shares it. As a result, two concurrent callers cannot both generate a key for
 * the same alias.
 */
package com.privavio.app.data.net

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystoreKeyProvider(
    private val alias: String = KEY_ALIAS
) {
    fun getOrCreate(): SecretKey {
        synchronized(ALIAS_LOCK) {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).also { it.load(null) }
            val existing = keyStore.getKey(alias, null)
            if (existing == null) {
                val generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE
                )
                generator.init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false)
                        .build()
                )
                return generator.generateKey()
            }
            // An entry of any other key type is reported as an error rather than replaced.
            return existing as? SecretKey
                ?: throw CredentialStoreException("Credential Keystore alias has an invalid key type")
        }
    }

    private companion object {
        const val KEY_ALIAS = "privavio_credential_v2_aes_gcm"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        val ALIAS_LOCK = Any()
    }
}
