/*
 * Reads return null when a key is absent, and commit stages every entry of the map in one editor,
 * so the whole batch is written together and its success comes back as a boolean.
 */
package com.privavio.app.data.net

import android.content.SharedPreferences

/** Synchronous preference adapter; a null value removes the key. */
internal class SharedPreferencesCredentialStorage(
    private val preferences: SharedPreferences,
) : CredentialStorage {
    override fun read(key: String): String? = preferences.getString(key, null)

    override fun commit(changes: Map<String, String?>): Boolean =
        preferences.edit().apply {
            changes.forEach { (key, value) -> if (value == null) remove(key) else putString(key, value) }
        }.commit()
}
