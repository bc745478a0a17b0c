/*
 * Exempts a socket from the VPN tunnel by passing its descriptor to VpnService.protect and
 * returning its result.
 */
package com.privavio.app.data.xray

import android.net.VpnService

class VpnServiceSocketProtector(
    private val service: VpnService,
) : AndroidSocketProtector {
    override fun protect(fd: Int): Boolean = service.protect(fd)
}
