package com.privavio.app.data.transport

/** Atomically decides and records a profile replay update. */
internal interface AtomicTransportProfileReplayStore {
    /**
     * decide receives the stored record, or null when none exists yet.
     */
    suspend fun transact(decide: (TransportProfileReplayRecord?) -> TransportProfileReplayUpdate): Boolean
}
