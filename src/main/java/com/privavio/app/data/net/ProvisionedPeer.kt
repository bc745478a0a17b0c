/*
 * Immutable value holding a provisioned peer's server id, assigned address, server key, endpoint,
 * allowed IPs, DNS, integer and string parameters, and an optional signed transport profile JSON.
 */
package com.privavio.app.data.net

data class ProvisionedPeer(
    val serverId: String,
    val assignedVpnIp: String,
    val serverPublicKey: String,
    val endpointHost: String,
    val endpointPort: Int,
    val allowedIps: String,
    val dns: String,
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Int,
    val s2: Int,
    val s3: Int,
    val s4: Int,
    val h1: String,
    val h2: String,
    val h3: String,
    val h4: String,
    val signedTransportProfileJson: String?,
)
