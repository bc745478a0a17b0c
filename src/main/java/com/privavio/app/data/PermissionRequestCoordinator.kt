/*
 * Lets one suspended caller at a time ask for a permission. request publishes the payload with a
 * fresh id on pending, suspends until complete is called with that same id, and then clears the
 * slot. A second request made while one is active returns false at once, and complete with a stale
 * or unknown id returns false.
 */
package com.privavio.app.data

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PermissionRequestCoordinator<T : Any> {
    private var active: Pair<Long, CompletableDeferred<Boolean>>? = null

    private val ids = AtomicLong()

    private val mutablePending = MutableStateFlow<PendingPermissionRequest<T>?>(null)

    val pending: StateFlow<PendingPermissionRequest<T>?> = mutablePending.asStateFlow()

    suspend fun request(payload: T): Boolean {
        val id = ids.incrementAndGet()

        val deferred = CompletableDeferred<Boolean>()
        synchronized(this) {
            // Only one request may be pending at a time.
            if (active != null) {
                return false
            }
            active = id to deferred
            mutablePending.value = PendingPermissionRequest(id, payload)
        }
        return try {
            deferred.await()
        } finally {
            synchronized(this) {
                // Clears the slot only if this call still owns it, so it never wipes out a
                // different request.
                if (active?.first == id) {
                    active = null
                    mutablePending.value = null
                }
            }
        }
    }

    fun complete(id: Long, granted: Boolean): Boolean = synchronized(this) {
        val request = active
        if (request == null) {
            return false
        }
        if (request.first != id) return false
        // Returns false if the deferred was already completed, for example by a second complete
        // call with the same id.
        return request.second.complete(granted)
    }
}
