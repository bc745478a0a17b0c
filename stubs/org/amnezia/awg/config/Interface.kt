// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: the [Interface] section of a tunnel config, with the AmneziaWG obfuscation values.
package org.amnezia.awg.config

import java.net.InetAddress
import org.amnezia.awg.crypto.KeyPair

class Interface private constructor(builder: Builder) {
    val keyPair: KeyPair = builder.keyPair ?: throw BadConfigException("Interface has no private key")
    val addresses: List<InetNetwork> = builder.addresses.toList()
    val dnsServers: List<InetAddress> = builder.dnsServers.toList()
    val excludedApplications: List<String> = builder.excludedApplications.toList()
    val mtu: Int? = builder.mtu
    val junkPacketCount: Int? = builder.junkPacketCount
    val junkPacketMinSize: Int? = builder.junkPacketMinSize
    val junkPacketMaxSize: Int? = builder.junkPacketMaxSize
    val initPacketJunkSize: Int? = builder.initPacketJunkSize
    val responsePacketJunkSize: Int? = builder.responsePacketJunkSize
    val cookieReplyPacketJunkSize: Int? = builder.cookieReplyPacketJunkSize
    val transportPacketJunkSize: Int? = builder.transportPacketJunkSize
    val initPacketMagicHeader: String? = builder.initPacketMagicHeader
    val responsePacketMagicHeader: String? = builder.responsePacketMagicHeader
    val underloadPacketMagicHeader: String? = builder.underloadPacketMagicHeader
    val transportPacketMagicHeader: String? = builder.transportPacketMagicHeader

    /**
     * This stub's builder keeps only excluded applications and has no list of included
     * applications, which the library's interface builder also accepts.
     */
    class Builder {
        internal var keyPair: KeyPair? = null
        internal val addresses = mutableListOf<InetNetwork>()
        internal val dnsServers = mutableListOf<InetAddress>()
        internal val excludedApplications = mutableListOf<String>()
        internal var mtu: Int? = null
        internal var junkPacketCount: Int? = null
        internal var junkPacketMinSize: Int? = null
        internal var junkPacketMaxSize: Int? = null
        internal var initPacketJunkSize: Int? = null
        internal var responsePacketJunkSize: Int? = null
        internal var cookieReplyPacketJunkSize: Int? = null
        internal var transportPacketJunkSize: Int? = null
        internal var initPacketMagicHeader: String? = null
        internal var responsePacketMagicHeader: String? = null
        internal var underloadPacketMagicHeader: String? = null
        internal var transportPacketMagicHeader: String? = null

        fun setKeyPair(keyPair: KeyPair): Builder = apply { this.keyPair = keyPair }

        /** A comma-separated list of "address/prefix" entries. */
        @Throws(BadConfigException::class)
        fun parseAddresses(addresses: CharSequence): Builder = apply {
            this.addresses += splitList(addresses).map(InetNetwork::parse)
        }

        /** A comma-separated list of IP addresses. */
        @Throws(BadConfigException::class)
        fun parseDnsServers(dnsServers: CharSequence): Builder = apply {
            this.dnsServers += splitList(dnsServers).map(::parseInetAddressLiteral)
        }

        fun excludeApplication(application: String): Builder = apply {
            if (application.isBlank()) throw BadConfigException("Excluded application name is blank")
            excludedApplications += application
        }

        /**
         * This stub refuses any MTU outside 576 to 65535, while the library's builder refuses only
         * a negative MTU.
         */
        fun setMtu(mtu: Int): Builder = apply { this.mtu = checkRange("MTU", mtu, 576..65535) }

        fun setJunkPacketCount(count: Int): Builder = apply { junkPacketCount = checkRange("Jc", count, 0..Int.MAX_VALUE) }

        fun setJunkPacketMinSize(size: Int): Builder = apply { junkPacketMinSize = checkRange("Jmin", size, 0..Int.MAX_VALUE) }

        fun setJunkPacketMaxSize(size: Int): Builder = apply { junkPacketMaxSize = checkRange("Jmax", size, 0..Int.MAX_VALUE) }

        fun setInitPacketJunkSize(size: Int): Builder = apply { initPacketJunkSize = checkRange("S1", size, 0..Int.MAX_VALUE) }

        fun setResponsePacketJunkSize(size: Int): Builder = apply { responsePacketJunkSize = checkRange("S2", size, 0..Int.MAX_VALUE) }

        fun setCookieReplyPacketJunkSize(size: Int): Builder = apply { cookieReplyPacketJunkSize = checkRange("S3", size, 0..Int.MAX_VALUE) }

        fun setTransportPacketJunkSize(size: Int): Builder = apply { transportPacketJunkSize = checkRange("S4", size, 0..Int.MAX_VALUE) }

        fun setInitPacketMagicHeader(header: String): Builder = apply { initPacketMagicHeader = checkHeader("H1", header) }

        fun setResponsePacketMagicHeader(header: String): Builder = apply { responsePacketMagicHeader = checkHeader("H2", header) }

        fun setUnderloadPacketMagicHeader(header: String): Builder = apply { underloadPacketMagicHeader = checkHeader("H3", header) }

        fun setTransportPacketMagicHeader(header: String): Builder = apply { transportPacketMagicHeader = checkHeader("H4", header) }

        @Throws(BadConfigException::class)
        fun build(): Interface {
            val min = junkPacketMinSize
            val max = junkPacketMaxSize
            if (min != null && max != null && min > max) throw BadConfigException("Jmin must not exceed Jmax")
            return Interface(this)
        }

        private fun checkRange(name: String, value: Int, range: IntRange): Int =
            if (value in range) value else throw BadConfigException("$name $value is out of range")

        /** A magic header is an unsigned 32-bit number or a low-high range of them. */
        private fun checkHeader(name: String, header: String): String =
            header.trim().takeIf { value ->
                val bounds = value.split('-').map { it.toUIntOrNull() }
                bounds.size in 1..2 && bounds.all { it != null } && bounds.first()!! <= bounds.last()!!
            } ?: throw BadConfigException("$name '$header' is not an unsigned 32-bit number or range")
    }
}

/** Splits a comma-separated config list, dropping blanks. */
internal fun splitList(list: CharSequence): List<String> =
    list.split(',').map { it.trim() }.filter { it.isNotEmpty() }
