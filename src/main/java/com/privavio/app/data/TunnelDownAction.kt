/*
 * Asks the backend to set the repository's tunnel DOWN, passing null as the third argument.
 */
package com.privavio.app.data

import org.amnezia.awg.backend.Tunnel

class TunnelDownAction(private val repository: AmneziaWgVpnRepository) : () -> Unit {
    override fun invoke() {
        repository.backend.setState(repository.tunnel, Tunnel.State.DOWN, null)
    }
}
