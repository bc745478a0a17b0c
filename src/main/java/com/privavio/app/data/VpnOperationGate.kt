/*
 * Runs VPN operations one after another through a single coroutine mutex, so blocks never overlap.
 */
package com.privavio.app.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnOperationGate {
    private val mutex = Mutex()

    suspend fun <T> run(block: suspend () -> T): T = mutex.withLock {
        block()
    }

    /**
     * shouldRun is checked while the lock is held, so no other block can change state between the
     * check and the run.
     */
    suspend fun runIf(shouldRun: () -> Boolean, block: suspend () -> Unit): Boolean = mutex.withLock {
        if (!shouldRun()) {
            return false
        }
        block()
        true
    }
}
