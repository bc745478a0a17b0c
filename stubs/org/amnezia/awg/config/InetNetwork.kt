// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: an IP address with its prefix length ("10.0.0.2/32"), as used for Address and AllowedIPs.
package org.amnezia.awg.config

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

class InetNetwork private constructor(val address: InetAddress, val mask: Int) {
    override fun toString(): String = "${address.hostAddress}/$mask"

    companion object {
        @Throws(BadConfigException::class)
        fun parse(network: String): InetNetwork {
            val slash = network.indexOf('/')
            val address = parseInetAddressLiteral(if (slash < 0) network else network.substring(0, slash))
            val maxMask = if (address is Inet4Address) 32 else 128
            val mask = if (slash < 0) maxMask else network.substring(slash + 1).toIntOrNull()
                ?: throw BadConfigException("Invalid prefix length in '$network'")
            if (mask !in 0..maxMask) throw BadConfigException("Prefix length out of range in '$network'")
            return InetNetwork(address, mask)
        }
    }
}

private val ipv4Literal = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")
private val ipv6Characters = Regex("^[0-9A-Fa-f:.]+$")

/** Parses an IPv4 or IPv6 literal without any name lookup. */
@Throws(BadConfigException::class)
internal fun parseInetAddressLiteral(text: String): InetAddress {
    val literal = text.trim()
    ipv4Literal.matchEntire(literal)?.let { match ->
        val octets = match.groupValues.drop(1).map { it.toInt() }
        if (octets.any { it > 255 }) throw BadConfigException("Invalid IPv4 address '$literal'")
        return InetAddress.getByAddress(ByteArray(4) { octets[it].toByte() })
    }
    if (':' in literal && ipv6Characters.matches(literal)) {
        // The brackets make the JDK parse the text as an IPv6 literal and never look it up.
        try {
            return InetAddress.getByName("[$literal]")
        } catch (e: UnknownHostException) {
            throw BadConfigException("Invalid IPv6 address '$literal'", e)
        }
    }
    throw BadConfigException("Not an IP address: '$literal'")
}
