/*
 * Keeps one CredentialVault for the whole process. It is built on the first request from the v2
 * preferences file, an AES-GCM cipher keyed through the Android keystore provider, and the legacy
 * source.
 */
package com.privavio.app.data.net

import android.content.Context

private const val V2_PREFS_FILE = "privavio_secure_credentials_v2"

internal object ProcessCredentialVault {
    @Volatile private var instance: CredentialVault? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the vault is built. Only the
     * first caller's context is used, and later contexts are ignored.
     */
    fun get(context: Context): CredentialVault =
        instance ?: synchronized(this) {
            instance ?: build(context).also { instance = it }
        }

    private fun build(context: Context): CredentialVault {
        val preferences = context.getSharedPreferences(V2_PREFS_FILE, Context.MODE_PRIVATE)
        val keyProvider = AndroidKeystoreKeyProvider()
        return CredentialVault(
            storage = SharedPreferencesCredentialStorage(preferences),
            cipher = AesGcmCredentialCipher(keyProvider::getOrCreate),
            legacy = LegacyEncryptedPreferencesSource(context),
        )
    }
}
