// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: a peer endpoint "host:port" ("[v6]:port" for IPv6 literals).
package org.amnezia.awg.config

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

class InetEndpoint private constructor(val host: String, val port: Int) {
    /** The endpoint with its host name looked up; an IP literal is returned unchanged. */
    @Throws(BadConfigException::class)
    fun getResolved(): InetEndpoint {
        val address = try {
            InetAddress.getByName(host)
        } catch (e: UnknownHostException) {
            throw BadConfigException("Could not resolve endpoint host '$host'", e)
        }
        return InetEndpoint(address.hostAddress, port)
    }

    override fun toString(): String = if (':' in host) "[$host]:$port" else "$host:$port"

    companion object {
        @Throws(BadConfigException::class)
        fun parse(endpoint: String): InetEndpoint {
            val text = endpoint.trim()
            val separator = if (text.startsWith("[")) text.indexOf("]:") + 1 else text.lastIndexOf(':')
            if (separator <= 0) throw BadConfigException("Endpoint '$text' has no port")
            val host = text.substring(0, separator).removePrefix("[").removeSuffix("]")
            if (text.startsWith("[")) {
                if (parseInetAddressLiteral(host) !is Inet6Address) throw BadConfigException("Invalid IPv6 endpoint '$text'")
            } else if (host.isBlank() || ':' in host || host.any { it.isWhitespace() }) {
                throw BadConfigException("Invalid endpoint host in '$text'")
            }
            val port = text.substring(separator + 1).toIntOrNull()
            if (port == null || port !in 1..65535) throw BadConfigException("Invalid endpoint port in '$text'")
            return InetEndpoint(host, port)
        }
    }
}
