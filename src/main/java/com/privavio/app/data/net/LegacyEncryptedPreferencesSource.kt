/*
 * Reads credentials from an older encrypted preferences file and can wipe it. Both reading and
 * clearing check first that the file exists, so the master key and the encrypted preferences are
 * built only when there is a file to work on. A read maps each credential field's storage key to
 * one slot of a snapshot. When there is no file, reading gives an empty snapshot and clearing
 * reports success.
 */
package com.privavio.app.data.net

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

internal class LegacyEncryptedPreferencesSource(context: Context) : LegacyCredentialSource {

    private val legacyFile = File(
        context.applicationInfo.dataDir,
        "shared_prefs/$LEGACY_PREFS_FILE.xml",
    )

    /**
     * Built on first use only, so an install without the file never builds the master key or opens
     * the preferences.
     */
    private val preferences: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            LEGACY_PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun readSnapshot(): CredentialSnapshot {
        if (!legacyFile.isFile) return CredentialSnapshot()
        // A device id is stored as a long, and -1 stands for missing: a stored -1 or any negative
        // value becomes null.
        return CredentialSnapshot(
            sessionCookie = preferences.getString(CredentialField.SessionCookie.storageKey, null),
            csrfToken = preferences.getString(CredentialField.CsrfToken.storageKey, null),
            devicePrivateKeyBase64 = preferences.getString(CredentialField.DevicePrivateKey.storageKey, null),
            devicePublicKeyBase64 = preferences.getString(CredentialField.DevicePublicKey.storageKey, null),
            deviceId = preferences.getLong(CredentialField.DeviceId.storageKey, -1L).takeIf { it >= 0 },
            email = preferences.getString(CredentialField.Email.storageKey, null),
        )
    }

    /**
     * Returns true when there is no file. Otherwise it returns whether commit succeeded.
     */
    override fun clear(): Boolean = !legacyFile.isFile || preferences.edit().clear().commit()

    private companion object {
        const val LEGACY_PREFS_FILE = "privavio_secure_prefs"
    }
}
