package com.privavio.app.data.transport

/**
 * Holds tunnel settings as given; nothing here validates addresses, ports or MTU.
 */
data class AwgTransportProfile(
    val endpointIpv4: String,
    val endpointPort: Int,
    val assignedIpv4: String,
    val allowedIps: List<String>,
    val dns: List<String>,
    val mtu: Int,
    val serverPublicKey: String,
    val obfuscation: AwgObfuscationProfile,
)
