/*
 * True when the backend lists the "PrivaVio" name as running or reports the tunnel UP.
 */
package com.privavio.app.data

import org.amnezia.awg.backend.Tunnel

internal suspend fun AmneziaWgVpnRepository.startupTunnelCheck(): Boolean =
    backend.runningTunnelNames.contains("PrivaVio") ||
        backend.getState(tunnel) == Tunnel.State.UP
