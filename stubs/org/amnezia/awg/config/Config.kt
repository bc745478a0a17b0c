// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: a whole tunnel config (one interface, its peers) and its awg-quick text.
package org.amnezia.awg.config

import android.content.Context

class Config private constructor(val `interface`: Interface, val peers: List<Peer>) {
    /**
     * Writes the config in awg-quick form. Excluded applications and DNS servers are written only
     * when asked for; with [resolveEndpoints] each endpoint host is written as its looked-up
     * address. The context is not needed by this stand-in.
     */
    @Throws(BadConfigException::class)
    fun toAwgQuickStringResolved(
        includeApplications: Boolean,
        includeDnsServers: Boolean,
        resolveEndpoints: Boolean,
        @Suppress("UNUSED_PARAMETER") context: Context,
    ): String = buildString {
        val iface = `interface`
        appendLine("[Interface]")
        appendLine("PrivateKey = ${iface.keyPair.privateKey.toBase64()}")
        if (iface.addresses.isNotEmpty()) appendLine("Address = ${iface.addresses.joinToString(", ")}")
        if (includeDnsServers && iface.dnsServers.isNotEmpty()) {
            appendLine("DNS = ${iface.dnsServers.joinToString(", ") { it.hostAddress.orEmpty() }}")
        }
        if (includeApplications && iface.excludedApplications.isNotEmpty()) {
            appendLine("ExcludedApplications = ${iface.excludedApplications.joinToString(", ")}")
        }
        iface.mtu?.let { appendLine("MTU = $it") }
        iface.junkPacketCount?.let { appendLine("Jc = $it") }
        iface.junkPacketMinSize?.let { appendLine("Jmin = $it") }
        iface.junkPacketMaxSize?.let { appendLine("Jmax = $it") }
        iface.initPacketJunkSize?.let { appendLine("S1 = $it") }
        iface.responsePacketJunkSize?.let { appendLine("S2 = $it") }
        iface.cookieReplyPacketJunkSize?.let { appendLine("S3 = $it") }
        iface.transportPacketJunkSize?.let { appendLine("S4 = $it") }
        iface.initPacketMagicHeader?.let { appendLine("H1 = $it") }
        iface.responsePacketMagicHeader?.let { appendLine("H2 = $it") }
        iface.underloadPacketMagicHeader?.let { appendLine("H3 = $it") }
        iface.transportPacketMagicHeader?.let { appendLine("H4 = $it") }
        for (peer in peers) {
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${peer.publicKey.toBase64()}")
            if (peer.allowedIps.isNotEmpty()) appendLine("AllowedIPs = ${peer.allowedIps.joinToString(", ")}")
            peer.endpoint?.let { appendLine("Endpoint = ${if (resolveEndpoints) it.getResolved() else it}") }
            peer.persistentKeepalive?.let { appendLine("PersistentKeepalive = $it") }
        }
    }

    class Builder {
        private var `interface`: Interface? = null
        private val peers = mutableListOf<Peer>()

        fun setInterface(`interface`: Interface): Builder = apply { this.`interface` = `interface` }

        fun addPeer(peer: Peer): Builder = apply { peers += peer }

        @Throws(BadConfigException::class)
        fun build(): Config = Config(`interface` ?: throw BadConfigException("Config has no interface"), peers.toList())
    }
}
