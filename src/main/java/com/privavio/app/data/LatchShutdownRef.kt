package com.privavio.app.data

class LatchShutdownRef(private val repository: AmneziaWgVpnRepository) : () -> Unit {
    /**
     * Exposes the shutdown-unconfirmed latch setter as a plain function value.
     */
    override fun invoke() = repository.latchShutdownUnconfirmed()
}
