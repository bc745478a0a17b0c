/*
 * Accepts a verified transport profile only if its revision never moves backwards for its owner,
 * device and public-key identity. The highest accepted revision and its envelope digest are kept
 * in a JSON ledger. Each call reads the ledger and compares; for a new identity or a higher
 * revision, it rewrites the whole ledger and re-reads it to confirm. All work runs under one lock.
 * Once a read or write failure sets faulted, every later call returns false.
 */
package com.privavio.app.data.transport

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

/** Fail-closed ledger; any malformed state or failed write faults this authority permanently. */
internal class AndroidTransportProfileReplayAuthority(private val store: ReplayLedgerStore) : TransportProfileReplayAuthority {
    constructor(context: Context) : this(AtomicReplayLedgerStore(context))

    private data class Record(val revision: Long, val digest: String)
    private val lock = Any()
    private var faulted = false

    override suspend fun accept(profile: VerifiedTransportProfile): Boolean = synchronized(lock) {
        if (faulted) return false
        val identity = identity(profile)
        val records = readLedger() ?: return false
        val current = records[identity]
        // With a stored revision of 5 and digest A: revision 4 is rejected, revision 5 with A is
        // accepted without writing, revision 5 with B is rejected, and revision 6 is written.
        if (current != null && profile.profile.revision < current.revision) return false
        return if (current != null && profile.profile.revision == current.revision) profile.envelopeSha256 == current.digest
        else writeAndVerify(records + (identity to Record(profile.profile.revision, profile.envelopeSha256)))
    }

    private fun readLedger(): Map<String, Record>? = try {
        // A missing ledger file means no records yet. A wrong schema, a bad key, a bad digest or a
        // non-positive revision throws, and the catch below then faults the authority.
        val bytes = store.read() ?: return emptyMap()
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        if (root.optInt("schema", -1) != 1) error("unsupported replay ledger")
        val recordsJson = root.getJSONObject("records")
        buildMap {
            recordsJson.keys().forEach { identity ->
                require(Regex("^[0-9a-f]{64}$").matches(identity))
                val value = recordsJson.getJSONObject(identity)
                val revision = value.getLong("revision")
                val digest = value.getString("digest")
                require(revision > 0 && Regex("^[0-9a-f]{64}$").matches(digest))
                put(identity, Record(revision, digest))
            }
        }
    } catch (_: Throwable) { faulted = true; null }

    private fun writeAndVerify(records: Map<String, Record>) = try {
        val recordsJson = JSONObject().apply {
            records.toSortedMap().forEach { (identity, value) -> put(identity, JSONObject().put("revision", value.revision).put("digest", value.digest)) }
        }
        val bytes = JSONObject().put("schema", 1).put("records", recordsJson).toString().toByteArray()
        if (!store.write(bytes)) error("replay ledger publication failed")
        // The parsed map read back is compared with the one written, so a store that reports
        // success but persists different content still faults.
        if (readLedger() != records) error("replay ledger publication was not verified")
        true
    } catch (_: Throwable) { faulted = true; false }

    private fun identity(profile: VerifiedTransportProfile): String {
        // The identity is the lowercase hex SHA-256 of owner, device and public key joined by
        // colons, giving 64 characters that match the ledger key check.
        val value = "${profile.profile.ownerUserId}:${profile.profile.deviceId}:${profile.profile.devicePublicKey}"
        return MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
