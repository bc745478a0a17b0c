/*
 * Turns a verified profile's awg settings into a blocking Android VPN interface capturing all IPv4
 * and IPv6 routes, wrapped as an app-owned shared TUN.
 */
package com.privavio.app.data.transport

import android.net.VpnService

internal class VpnServiceSharedTunProvider(
    private val service: VpnService,
) : SharedTunProvider {
    override suspend fun establishBlockingTun(profile: VerifiedTransportProfile): SharedTun {
        val awg = profile.profile.awg
        val builder = service.Builder()
            .setSession("PrivaVio shared TUN blocker")
            .addAddress(awg.assignedIpv4, 32)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
        awg.dns.forEach(builder::addDnsServer)
        // A null from establish(), as when VPN consent is missing, becomes an
        // IllegalStateException.
        val fd = builder
            .setMtu(awg.mtu)
            .setBlocking(true)
            .establish() ?: error("Android rejected the shared TUN")
        return AppOwnedSharedTun(fd)
    }
}
