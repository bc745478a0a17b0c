/*
 * Closed set of three replay-record outcomes: replace it with a carried record, accept unchanged,
 * or reject.
 */
package com.privavio.app.data.transport

internal sealed interface TransportProfileReplayUpdate {
    data class Replace(
        val record: TransportProfileReplayRecord,
    ) : TransportProfileReplayUpdate

    data object AcceptUnchanged : TransportProfileReplayUpdate

    data object Reject : TransportProfileReplayUpdate
}
