// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: the calls the app makes on a tunnel backend.
package org.amnezia.awg.backend

import org.amnezia.awg.config.Config

interface Backend {
    /** Names of the tunnels that are up. */
    val runningTunnelNames: Set<String>

    fun getState(tunnel: Tunnel): Tunnel.State

    /** Brings the tunnel UP with [config], or DOWN; returns the state reached. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State

    fun getStatistics(tunnel: Tunnel): Statistics
}
