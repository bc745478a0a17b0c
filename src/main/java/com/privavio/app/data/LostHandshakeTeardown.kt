/*
 * Runs teardown after a lost handshake, publishing the loss only when shutdown is confirmed,
 * otherwise latching it unconfirmed.
 */
package com.privavio.app.data

internal class LostHandshakeTeardown(
    private val downAndConfirm: suspend () -> Boolean,
    private val publishLostHandshake: () -> Unit,
    private val latchShutdownUnconfirmed: () -> Unit,
) {
    suspend fun run() {
        if (downAndConfirm()) publishLostHandshake() else latchShutdownUnconfirmed()
    }
}
