// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: per-peer traffic counters and last handshake of one tunnel.
package org.amnezia.awg.backend

import org.amnezia.awg.crypto.Key

class Statistics(private val peers: Map<Key, PeerStats>) {
    /** The statistics of the peer with this public key, or null when the tunnel has no such peer. */
    fun peer(peer: Key): PeerStats? = peers[peer]

    class PeerStats(
        private val rx: Long,
        private val tx: Long,
        private val latestHandshakeMillis: Long,
    ) {
        fun rxBytes(): Long = rx

        fun txBytes(): Long = tx

        /** Wall-clock time of the latest handshake; 0 when there has been none. */
        fun latestHandshakeEpochMillis(): Long = latestHandshakeMillis
    }
}
