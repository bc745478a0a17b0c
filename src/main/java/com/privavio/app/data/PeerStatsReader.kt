/*
 * Reads backend statistics for the repository's tunnel and returns the entry for the given server
 * key.
 */
package com.privavio.app.data

import android.util.Log
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.crypto.Key

class PeerStatsReader(private val serverKey: Key, private val repository: AmneziaWgVpnRepository) : suspend () -> Statistics.PeerStats? {
    /**
     * Any failure from getStatistics is logged as a warning and yields null, and a missing peer
     * also yields null.
     */
    override suspend operator fun invoke(): Statistics.PeerStats? =
        runCatching { repository.backend.getStatistics(repository.tunnel) }
            .onFailure { Log.w("AmneziaWgVpnRepository", "Peer statistics unavailable") }
            .getOrNull()
            ?.peer(serverKey)
}
