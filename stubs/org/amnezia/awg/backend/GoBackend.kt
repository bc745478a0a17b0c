// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve. The real GoBackend drives the native AmneziaWG device; this one keeps the device's state
// in the process: a tunnel set UP keeps its config and reports a handshake with each configured
// peer at the time it came up (no traffic passes, so the counters stay 0); DOWN clears it. The
// awg* handles stand for the native calls that run a tunnel on a TUN descriptor the caller owns.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

class GoBackend(
    @Suppress("UNUSED_PARAMETER") context: Context,
    @Suppress("UNUSED_PARAMETER") tunnelActionHandler: NoopTunnelActionHandler,
) : Backend {
    override val runningTunnelNames: Set<String>
        get() = synchronized(device) { device.keys.toSet() }

    override fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel.getName() in runningTunnelNames) Tunnel.State.UP else Tunnel.State.DOWN

    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        when (state) {
            Tunnel.State.UP -> {
                val running = RunningTunnel(requireNotNull(config) { "A tunnel needs a config to come up" }, System.currentTimeMillis())
                synchronized(device) { device[tunnel.getName()] = running }
            }
            Tunnel.State.DOWN -> synchronized(device) { device.remove(tunnel.getName()) }
        }
        tunnel.onStateChange(state)
        return state
    }

    /** Empty while the tunnel is down. */
    override fun getStatistics(tunnel: Tunnel): Statistics {
        val running = synchronized(device) { device[tunnel.getName()] } ?: return Statistics(emptyMap())
        return Statistics(
            running.config.peers.associate { peer ->
                peer.publicKey to Statistics.PeerStats(0L, 0L, running.upAtEpochMillis)
            },
        )
    }

    private class RunningTunnel(val config: Config, val upAtEpochMillis: Long)

    private class NativeTunnel(val name: String, val tunFd: Int, val settings: String, val socketV4: Int, val socketV6: Int)

    companion object {
        /** Tunnels that are up, by name: shared by every backend in the process, as the device is. */
        private val device = HashMap<String, RunningTunnel>()

        private val nativeTunnels = HashMap<Int, NativeTunnel>()
        private var nextHandle = 0
        /** This stand-in opens no sockets; each tunnel gets its own numbers for its two UDP sockets. */
        private var nextSocket = 1024

        /** Starts a tunnel on [tunFd] with [settings]; returns its handle, or -1 when refused. */
        @JvmStatic
        fun awgTurnOn(ifName: String, tunFd: Int, settings: String, @Suppress("UNUSED_PARAMETER") uapiPath: String): Int =
            synchronized(nativeTunnels) {
                if (ifName.isBlank() || tunFd < 0 || settings.isBlank()) return -1
                if (nativeTunnels.values.any { it.name == ifName }) return -1
                val handle = nextHandle++
                nativeTunnels[handle] = NativeTunnel(ifName, tunFd, settings, nextSocket++, nextSocket++)
                handle
            }

        /** The running tunnel's settings, or null when the handle is not running. */
        @JvmStatic
        fun awgGetConfig(handle: Int): String? = synchronized(nativeTunnels) { nativeTunnels[handle]?.settings }

        @JvmStatic
        fun awgGetSocketV4(handle: Int): Int = synchronized(nativeTunnels) { nativeTunnels[handle]?.socketV4 ?: -1 }

        @JvmStatic
        fun awgGetSocketV6(handle: Int): Int = synchronized(nativeTunnels) { nativeTunnels[handle]?.socketV6 ?: -1 }

        @JvmStatic
        fun awgTurnOff(handle: Int) {
            synchronized(nativeTunnels) { nativeTunnels.remove(handle) }
        }
    }
}
