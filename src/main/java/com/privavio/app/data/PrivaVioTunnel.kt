/*
 * Fixed tunnel identity for the AmneziaWG backend: constant name, ignored state changes, IPv4
 * preferred, never metered.
 */
package com.privavio.app.data

import org.amnezia.awg.backend.Tunnel

internal class PrivaVioTunnel : Tunnel {
    override fun getName(): String = "PrivaVio"
    override fun onStateChange(newState: Tunnel.State) = Unit
    override fun isIpv4ResolutionPreferred(): Boolean = true
    override fun isMetered(): Boolean = false
}
