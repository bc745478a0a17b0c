/*
 * Keeps credential fields encrypted in a key-value storage and, on first use, moves any values
 * from a legacy source into it through a persisted state machine. Every public read, write or
 * removal first calls ensureReady, which moves the state from absent to pending_cleanup to
 * cleanup_authorized to ready, resuming at whatever step was last committed. Writes and removals
 * are committed and then read back and checked. Any failure goes through fail, which records the
 * exception so every later call on this instance rethrows it. guard turns storage, cipher and
 * legacy exceptions into such latched faults.
 */
package com.privavio.app.data.net

class CredentialVault(
    private val storage: CredentialStorage,
    private val cipher: CredentialCipher,
    private val legacy: LegacyCredentialSource,
) {
    /**
     * Set only once the stored state is ready or cleanup finishes; it lets ensureReady skip the
     * storage read afterwards, and nothing resets it.
     */
    private var initialized = false
    /**
     * The first latched exception; it is never cleared, so once set this instance stays unusable.
     */
    private var fault: CredentialStoreException? = null

    @Synchronized
    fun read(field: CredentialField): String? =
        readAll(setOf(field))[field]

    @Synchronized
    fun readAll(fields: Set<CredentialField>): Map<CredentialField, String> {
        ensureReady()
        // Fields with no stored entry are left out of the map rather than mapped to null, which is
        // how read returns null for a missing field.
        return fields.mapNotNull { field ->
            storage.read(field.storageKey)?.let { encoded ->
                field to guard("Credential ciphertext could not be decrypted") {
                    cipher.decrypt(field, encoded)
                }
            }
        }.toMap()
    }

    @Synchronized
    fun latchFault(message: String): Nothing {
        // An earlier latched fault wins: it is rethrown and message is ignored.
        fault?.let { throw it }
        fail(message)
    }

    @Synchronized
    fun write(field: CredentialField, plaintext: String) =
        writeAll(mapOf(field to plaintext))

    @Synchronized
    fun writeAll(values: Map<CredentialField, String>) {
        ensureReady()
        val encoded = guard("Credentials could not be encrypted") {
            // Each storage key is mapped back to its field with single, which throws if no entry
            // or several entries share that key; guard latches that as an encryption failure.
            values.mapKeys { it.key.storageKey }
                .mapValues { (key, value) ->
                    cipher.encrypt(CredentialField.entries.single { it.storageKey == key }, value)
                }
        }
        commitOrFail(encoded)

        // Read back every written value to make sure the commit really persisted it.
        values.forEach { (field, expected) ->
            val actual = storage.read(field.storageKey)
                ?: fail("Committed credential is missing")
            val verified = guard("Committed credential could not be verified") {
                cipher.decrypt(field, actual)
            }
            // A mismatch here means the storage returned something other than what was just
            // committed, for example an older value.
            if (verified != expected) {
                fail("Committed credential verification mismatch")
            }
        }
    }

    @Synchronized
    fun remove(field: CredentialField) =
        removeAll(setOf(field))

    @Synchronized
    fun removeAll(fields: Set<CredentialField>) {
        ensureReady()
        // A null value in the change map deletes that key; an empty set commits an empty map and
        // checks nothing.
        commitOrFail(fields.associate { it.storageKey to null })
        fields.forEach { field ->
            if (storage.read(field.storageKey) != null) {
                fail("Credential removal verification failed")
            }
        }
    }

    /**
     * Resumes the legacy migration from whatever state was last persisted,
     * or rethrows a previously latched fault.
     */
    @Synchronized
    private fun ensureReady() {
        fault?.let { throw it }
        if (initialized) return
        // Any string other than the three known states latches a fault.
        when (storage.read(MIGRATION_STATE_KEY)) {
            STATE_READY -> initialized = true
            null -> migrateOrInitialize()
            STATE_PENDING_CLEANUP -> authorizePendingCleanup()
            STATE_CLEANUP_AUTHORIZED -> finishAuthorizedCleanup()
            else -> fail("Credential migration state is invalid")
        }
    }

    private fun migrateOrInitialize() {
        val snapshot = guard("Legacy credentials could not be read") {
            legacy.readSnapshot()
        }
        val legacyValues = snapshot.asFieldMap()
        // Incomplete legacy data faults before anything is committed, so storage is left
        // untouched.
        validateCompoundState(legacyValues)
        if (legacyValues.isEmpty()) {
            // With no legacy values the state goes straight to ready and no manifest is written.
            commitOrFail(mapOf(MIGRATION_STATE_KEY to STATE_READY))
            initialized = true
            return
        }

        val encoded = guard("Legacy credentials could not be encrypted") {
            legacyValues.mapKeys { it.key.storageKey }
                .mapValues { (key, value) ->
                    cipher.encrypt(CredentialField.entries.single { it.storageKey == key }, value)
                }
        }
        // The sorted, comma-separated list of migrated keys is stored alongside the values.
        val manifest = legacyValues.keys.map { it.storageKey }.sorted()
        // Values, the pending state and the manifest go in one commit call, so a restart resumes
        // in authorizePendingCleanup with the manifest available.
        commitOrFail(encoded + mapOf(
            MIGRATION_STATE_KEY to STATE_PENDING_CLEANUP,
            MIGRATION_FIELDS_KEY to manifest.joinToString(","),
        ))
        verifyPersisted(legacyValues)
        authorizePendingCleanup()
    }

    private fun authorizePendingCleanup() {
        val pendingFields = parsePendingFieldManifest()
        val current = guard("Legacy credentials could not be reread") {
            legacy.readSnapshot().asFieldMap()
        }
        validateCompoundState(current)
        // Set equality: with a manifest listing two fields and only one surviving in legacy, this
        // fails.
        if (current.keys != pendingFields) {
            fail("Pending migration does not exactly match surviving legacy fields")
        }
        verifyPersisted(current)
        // Authorization is committed before legacy is cleared, so a restart after clearing resumes
        // in finishAuthorizedCleanup.
        commitOrFail(mapOf(MIGRATION_STATE_KEY to STATE_CLEANUP_AUTHORIZED))
        finishAuthorizedCleanup()
    }

    private fun finishAuthorizedCleanup() {
        val pendingFields = parsePendingFieldManifest()
        verifyStoredCiphertextExactly(pendingFields)
        val current = guard("Legacy credentials could not be reread") {
            legacy.readSnapshot().asFieldMap()
        }
        validateCompoundState(current)
        // An empty legacy snapshot is accepted here because clear may have succeeded before ready
        // was committed.
        if (current.isNotEmpty()) {
            if (current.keys != pendingFields) {
                fail("Authorized cleanup legacy fields changed unexpectedly")
            }
            verifyPersisted(current)
        }
        // A false result from clear is treated as not committed.
        if (!guard("Legacy credential cleanup failed") { legacy.clear() }) {
            fail("Legacy credential cleanup was not committed")
        }
        // Mapping the manifest key to null deletes it once migration is done.
        commitOrFail(mapOf(
            MIGRATION_STATE_KEY to STATE_READY,
            MIGRATION_FIELDS_KEY to null,
        ))
        initialized = true
    }

    private fun verifyPersisted(expected: Map<CredentialField, String>) {
        expected.forEach { (field, value) ->
            val stored = storage.read(field.storageKey)
                ?: fail("Migrated credential is missing")
            val decrypted = guard("Migrated credential verification failed") {
                cipher.decrypt(field, stored)
            }
            if (decrypted != value) fail("Migrated credential verification mismatch")
        }
    }

    private fun validateCompoundState(values: Map<CredentialField, String>) {
        // The session cookie and CSRF token must appear together, as must both halves of the
        // keypair, and a device id needs the keypair; a map holding only DeviceId fails at the
        // last check.
        if (values.containsKey(CredentialField.SessionCookie) !=
            values.containsKey(CredentialField.CsrfToken)
        ) {
            fail("Legacy session state is incomplete")
        }
        val hasKeypair = values.containsKey(CredentialField.DevicePrivateKey)
        if (hasKeypair != values.containsKey(CredentialField.DevicePublicKey)) {
            fail("Legacy device keypair is incomplete")
        }
        if (values.containsKey(CredentialField.DeviceId) && !hasKeypair) {
            fail("Legacy device id has no device keypair")
        }
    }

    private fun parsePendingFieldManifest(): Set<CredentialField> {
        val encoded = storage.read(MIGRATION_FIELDS_KEY)
            ?: fail("Pending migration field manifest is missing")
        val keys = encoded.split(',')
        // split never returns an empty list; an empty string yields one blank entry, and "a,,b"
        // yields a blank middle entry, both rejected here.
        if (keys.isEmpty() || keys.any { it.isBlank() } || keys.distinct().size != keys.size) {
            fail("Pending migration field manifest is invalid")
        }
        val fields = keys.map { key ->
            CredentialField.entries.singleOrNull { it.storageKey == key }
                ?: fail("Pending migration field manifest contains an unknown field")
        }.toSet()
        // Only the sorted form is accepted: "b,a" parses to the same set but rebuilds as "a,b", so
        // it fails.
        if (fields.map { it.storageKey }.sorted().joinToString(",") != encoded) {
            fail("Pending migration field manifest is not canonical")
        }
        return fields
    }

    private fun verifyStoredCiphertextExactly(expectedFields: Set<CredentialField>) {
        // Every known field is checked: listed ones must exist and decrypt (the plaintext is
        // discarded), unlisted ones must be absent.
        CredentialField.entries.forEach { field ->
            val stored = storage.read(field.storageKey)
            if (field in expectedFields) {
                if (stored == null) fail("Pending migrated credential is missing")
                guard("Stored credential verification failed") {
                    cipher.decrypt(field, stored)
                }
            } else if (stored != null) {
                fail("Pending migration contains an unexpected credential")
            }
        }
    }

    private fun commitOrFail(changes: Map<String, String?>) {
        // A false result from commit is treated as not durable, the same as a thrown error.
        if (!guard("Credential storage commit failed") { storage.commit(changes) }) {
            fail("Credential storage commit was not durable")
        }
    }

    // Latches the fault so every later call fails the same way.
    private fun fail(message: String, cause: Throwable? = null): Nothing {
        val exception = CredentialStoreException(message, cause)
        fault = exception
        throw exception
    }

    /**
     * A CredentialStoreException passes through unchanged so the fault already latched is not
     * wrapped; any other Throwable is latched with message and kept as the cause.
     */
    private inline fun <T> guard(message: String, block: () -> T): T =
        try {
            block()
        } catch (error: CredentialStoreException) {
            throw error
        } catch (error: Throwable) {
            fail(message, error)
        }

    companion object {
        /**
         * These entries share the storage with credential values, keyed separately from each
         * field's storageKey.
         */
        const val MIGRATION_FIELDS_KEY = "credential_migration_fields"
        const val MIGRATION_STATE_KEY = "credential_store_state"
        const val STATE_CLEANUP_AUTHORIZED = "cleanup_authorized"
        const val STATE_PENDING_CLEANUP = "pending_cleanup"
        const val STATE_READY = "ready"
    }
}
