package com.privavio.app.data

import org.amnezia.awg.backend.Tunnel

class TunnelDownCheck(private val repository: AmneziaWgVpnRepository) : () -> Boolean {
    /**
     * True only when no running tunnel is named "PrivaVio" and this tunnel reports DOWN.
     */
    override fun invoke(): Boolean = "PrivaVio" !in repository.backend.runningTunnelNames &&
        repository.backend.getState(repository.tunnel) == Tunnel.State.DOWN
}
