package com.privavio.app.data.xray

import android.net.VpnService
import com.privavio.app.data.transport.ProtectedNetworkBoundary
import com.privavio.app.data.transport.SharedTun

/**
 * While active, the sockets Xray dials are protected by the VpnService, so they leave outside the
 * shared TUN; reset detaches that protector again.
 */
internal class DialerProtectedNetworkBoundary(
    private val service: VpnService,
    private val dialer: SwitchableXrayDialerController,
) : ProtectedNetworkBoundary {
    @Volatile override var isActive = false
        private set

    override suspend fun activate(tun: SharedTun): Boolean {
        dialer.attach(this, VpnServiceSocketProtector(service))
        isActive = true
        return true
    }

    override suspend fun reset() {
        dialer.detach(this)
        isActive = false
    }
}
