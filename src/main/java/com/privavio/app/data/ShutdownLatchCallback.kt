/*
 * Adapts the repository's latchShutdownUnconfirmed to a plain no-argument function callback.
 */
package com.privavio.app.data

internal class ShutdownLatchCallback(
    private val repository: AmneziaWgVpnRepository,
) : () -> Unit {
    override fun invoke() {
        repository.latchShutdownUnconfirmed()
    }
}
