/*
 * Decides whether a verified profile may be applied by comparing its revision and envelope hash
 * with the single record in an atomic store. It accepts a newer revision or an exact repeat, and
 * rejects an older revision or a conflicting one.
 */
package com.privavio.app.data.transport

internal class DurableAtomicTransportProfileReplayAuthority(
    private val store: AtomicTransportProfileReplayStore,
) : TransportProfileReplayAuthority {
    override suspend fun accept(profile: VerifiedTransportProfile): Boolean {
        val next = TransportProfileReplayRecord(profile.profile.revision, profile.envelopeSha256)
        // Set inside the transaction, so acceptance needs both a successful commit and an
        // accepting branch.
        var decision = false
        return store.transact { recorded ->
            when {
                recorded == null || next.revision > recorded.revision -> {
                    decision = true
                    TransportProfileReplayUpdate.Replace(next)
                }
                // The same revision with a different hash, such as revision 5 with new content,
                // falls through to Reject.
                next.revision == recorded.revision && next.envelopeSha256 == recorded.envelopeSha256 -> {
                    decision = true
                    TransportProfileReplayUpdate.AcceptUnchanged
                }
                else -> TransportProfileReplayUpdate.Reject
            }
        } && decision
    }
}
