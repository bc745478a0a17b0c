/*
 * Tests CredentialVault and SecureCredentialStore: values encrypted under an Android Keystore key,
 * a one-time migration out of an older EncryptedSharedPreferences file, resuming a migration cut
 * off between commits, and faults that stay latched once raised. The in-memory Storage throws at a
 * chosen commit number and Legacy supplies the older values. Each CredentialVault built over them
 * migrates or validates on its first read. Real-file tests call AppHost.prepare to rebuild the
 * vault over the same preference file and key.
 */
package com.privavio.app.data.net

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import com.privavio.app.AppHost
import com.privavio.app.data.net.CredentialVault.Companion.MIGRATION_FIELDS_KEY
import com.privavio.app.data.net.CredentialVault.Companion.MIGRATION_STATE_KEY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialVaultTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so prepare runs
     * before the context, prefs and cipher below are built.
     */
    init { AppHost.prepare() }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same backing file the store writes, opened raw so the test can read and tamper with the
     * stored envelopes.
     */
    private val prefs = context.getSharedPreferences("privavio_secure_credentials_v2", Context.MODE_PRIVATE)
    /**
     * A real AES-GCM cipher over the keystore key, so the in-memory vault tests still run actual
     * encryption while only storage and the legacy source are faked.
     */
    private val cipher = AesGcmCredentialCipher(AndroidKeystoreKeyProvider()::getOrCreate)
    /**
     * A complete cookie and token pair used as legacy contents; the incomplete variant later keeps
     * only the cookie.
     */
    private val session = CredentialSnapshot(sessionCookie = "privavio_session=old", csrfToken = "old-token")

    /** Storage in memory; one commit (by number) dies before it is applied, as a killed process would. */
    private class Storage(private var crashAtCommit: Int = 0) : CredentialStorage {
        // Exposed so tests can read or seed the migration state and manifest keys directly.
        val values = mutableMapOf<String, String>()
        private var commits = 0
        override fun read(key: String) = values[key]
        override fun commit(changes: Map<String, String?>): Boolean {
            // commits is incremented before the check, so the default of zero never matches; the
            // throwing commit applies none of its changes, and resetting crashAtCommit lets the
            // next vault over the same storage commit normally.
            if (++commits == crashAtCommit) throw IllegalStateException("process died").also { crashAtCommit = 0 }
            // A null value removes the key, any other value overwrites it.
            changes.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
            return true
        }
    }

    private class Legacy(var snapshot: CredentialSnapshot) : LegacyCredentialSource {
        override fun readSnapshot() = snapshot
        /**
         * Reports success and empties the snapshot, so a later vault finds no legacy fields left.
         */
        override fun clear() = true.also { snapshot = CredentialSnapshot() }
    }

    /**
     * Reading Email makes the vault migrate or validate first, so any stored inconsistency
     * surfaces as the exception returned here.
     */
    private fun fault(vault: CredentialVault): CredentialStoreException =
        assertThrows(CredentialStoreException::class.java) { vault.read(CredentialField.Email) }

    /**
     * Opens the older file with AES256_SIV key and AES256_GCM value encryption, so tests can seed
     * values the migration must pick up and later check that it was emptied.
     */
    private fun legacyPrefs() = EncryptedSharedPreferences.create(
        context,
        "privavio_secure_prefs",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    @Test
    fun valuesAreEncryptedUnderTheKeystoreKeyAndBoundToTheirField() {
        SecureCredentialStore(context).storeSession("privavio_session=secret-cookie", "token-1")
        val cookieEnvelope = prefs.getString("session_cookie", null)!!
        // The stored form is a v1 envelope that contains none of the plaintext cookie.
        assertTrue(cookieEnvelope.startsWith("v1:") && "secret" !in cookieEnvelope)
        AppHost.prepare() // a new process: the vault is rebuilt over the same file and keystore key
        assertEquals(StoredSession("privavio_session=secret-cookie", "token-1"), SecureCredentialStore(context).loadSession())

        // Moving the cookie envelope under the token key must fail to decrypt, which shows each
        // ciphertext is bound to its field and not only to the key.
        prefs.edit().putString("csrf_token", cookieEnvelope).commit()
        AppHost.prepare()
        val store = SecureCredentialStore(context)
        val fault = assertThrows(CredentialStoreException::class.java) { store.loadSession() }
        assertEquals("Credential ciphertext could not be decrypted", fault.message)
        // assertSame shows the fault is latched: the later write throws the very same exception
        // instead of trying again.
        assertSame(fault, assertThrows(CredentialStoreException::class.java) { store.email = "demo@privavio.test" })
    }

    @Test
    fun olderEncryptedPreferencesAreMigratedOnceAndCleared() {
        legacyPrefs().edit().putString("session_cookie", "privavio_session=old").putString("csrf_token", "old-token")
            .putString("device_private_key_b64", "cHJpdmF0ZQ==").putString("device_public_key_b64", "cHVibGlj")
            .putLong("device_id", 7).putString("email", "demo@privavio.test").commit()
        val store = SecureCredentialStore(context)
        assertEquals(StoredSession("privavio_session=old", "old-token"), store.loadSession())
        assertEquals(StoredDeviceKeyPair("cHJpdmF0ZQ==", "cHVibGlj"), store.loadDeviceKeyPair())
        assertEquals(7L, store.deviceId)
        assertEquals("demo@privavio.test", store.email)
        // Every legacy key is cleared, and the new file records STATE_READY with the field
        // manifest removed.
        assertEquals(emptyMap<String, Any>(), legacyPrefs().all)
        assertEquals(CredentialVault.STATE_READY, prefs.getString(MIGRATION_STATE_KEY, null))
        assertNull(prefs.getString(MIGRATION_FIELDS_KEY, null))

        // A value added to the legacy file after migration is ignored by a rebuilt store, because
        // the ready state keeps migration from running again.
        legacyPrefs().edit().putString("email", "late@privavio.test").commit()
        AppHost.prepare()
        assertEquals("demo@privavio.test", SecureCredentialStore(context).email)
    }

    @Test
    fun interruptedMigrationResumesAtTheStepItReached() {
        // Commit 1 copies the values (pending_cleanup), 2 authorizes the cleanup, 3 marks ready after clearing.
        listOf(2 to CredentialVault.STATE_PENDING_CLEANUP, 3 to CredentialVault.STATE_CLEANUP_AUTHORIZED)
            .forEach { (crashAt, state) ->
                val storage = Storage(crashAt)
                val legacy = Legacy(session)
                assertEquals("Credential storage commit failed", fault(CredentialVault(storage, cipher, legacy)).message)
                assertEquals(state, storage.values[MIGRATION_STATE_KEY])

                // A second vault over the same storage and legacy source resumes from the state it
                // finds, clears the legacy snapshot, reaches ready and returns the token already
                // copied.
                assertEquals("old-token", CredentialVault(storage, cipher, legacy).read(CredentialField.CsrfToken))
                assertEquals(CredentialSnapshot(), legacy.snapshot)
                assertEquals(CredentialVault.STATE_READY, storage.values[MIGRATION_STATE_KEY])
                assertNull(storage.values[MIGRATION_FIELDS_KEY])
            }
    }

    @Test
    fun anyInconsistencyLatchesAFault() {
        fun latched(storage: Storage, legacy: Legacy, message: String) {
            val vault = CredentialVault(storage, cipher, legacy)
            val fault = fault(vault)
            assertEquals(message, fault.message)
            assertSame(fault, assertThrows(CredentialStoreException::class.java) { vault.write(CredentialField.Email, "x") })
        }
        val halfSession = Legacy(CredentialSnapshot(sessionCookie = "privavio_session=old"))
        // A cookie without its token is refused, and the legacy source is left as it was instead
        // of cleared.
        latched(Storage(), halfSession, "Legacy session state is incomplete")
        assertEquals("privavio_session=old", halfSession.snapshot.sessionCookie)

        // Crashing commit 2 leaves storage pending cleanup; an email that then appears in the
        // legacy source no longer matches the recorded fields, so the next vault faults without
        // clearing anything.
        val pending = Storage(crashAtCommit = 2)
        val changed = Legacy(session)
        fault(CredentialVault(pending, cipher, changed))
        changed.snapshot = session.copy(email = "late@privavio.test")
        latched(pending, changed, "Pending migration does not exactly match surviving legacy fields")
        assertEquals("late@privavio.test", changed.snapshot.email)

        // An unknown state string is refused.
        latched(Storage().apply { values[MIGRATION_STATE_KEY] = "migrating" }, Legacy(session), "Credential migration state is invalid")
        val unsorted = Storage().apply {
            values[MIGRATION_STATE_KEY] = CredentialVault.STATE_PENDING_CLEANUP
            // The same field set as the session holds, but in this unsorted order the manifest is
            // refused.
            values[MIGRATION_FIELDS_KEY] = "session_cookie,csrf_token"
        }
        latched(unsorted, Legacy(session), "Pending migration field manifest is not canonical")
    }
}
