// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: the [Peer] section of a tunnel config.
package org.amnezia.awg.config

import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyFormatException

class Peer private constructor(
    val publicKey: Key,
    val endpoint: InetEndpoint?,
    val allowedIps: List<InetNetwork>,
    val persistentKeepalive: Int?,
) {
    /**
     * This stub's builder takes no preshared key, unlike the library's peer builder, which can
     * parse one into the peer.
     */
    class Builder {
        private var publicKey: Key? = null
        private var endpoint: InetEndpoint? = null
        private val allowedIps = mutableListOf<InetNetwork>()
        private var persistentKeepalive: Int? = null

        @Throws(BadConfigException::class)
        fun parsePublicKey(publicKey: String): Builder = apply {
            this.publicKey = try {
                Key.fromBase64(publicKey)
            } catch (e: KeyFormatException) {
                throw BadConfigException("Invalid peer public key", e)
            }
        }

        @Throws(BadConfigException::class)
        fun parseEndpoint(endpoint: String): Builder = apply { this.endpoint = InetEndpoint.parse(endpoint) }

        /** A comma-separated list of "address/prefix" entries. */
        @Throws(BadConfigException::class)
        fun parseAllowedIPs(allowedIps: CharSequence): Builder = apply {
            this.allowedIps += splitList(allowedIps).map(InetNetwork::parse)
        }

        fun setPersistentKeepalive(seconds: Int): Builder = apply {
            if (seconds !in 0..65535) throw BadConfigException("Persistent keepalive $seconds is out of range")
            persistentKeepalive = seconds
        }

        @Throws(BadConfigException::class)
        fun build(): Peer = Peer(
            publicKey ?: throw BadConfigException("Peer has no public key"),
            endpoint,
            allowedIps.toList(),
            persistentKeepalive,
        )
    }
}
