/*
 * Enumerates the failure causes a stage measurement can carry, ending with Unknown.
 */
package com.privavio.domain.transport

enum class TransportFailure {
    DnsFailure, UdpTimeout, TcpTimeout, TcpReset, TlsTimeout, TlsRejected, EndpointIpBlocked,
    HandshakeTimeout, DataPathStalled, Throttled, AuthenticationRejected,
    ProfileSignatureInvalid, KeystoreError, Unknown
}
