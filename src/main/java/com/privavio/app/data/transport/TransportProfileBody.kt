/*
 * Immutable holder of a profile's fields: schema version, revision, issue and expiry instants,
 * owner, device, platform, server, fallback mode, IPv4 allowlist and AWG settings, with Reality
 * settings nullable.
 */
package com.privavio.app.data.transport

import java.time.Instant

data class TransportProfileBody(
    val schemaVersion: Int,
    val profileId: String,
    val revision: Long,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val ownerUserId: Long,
    val deviceId: Long,
    val devicePublicKey: String,
    val platform: String,
    val serverId: String,
    val fallbackMode: TransportFallbackPolicy,
    val endpointIpv4Allowlist: List<String>,
    val awg: AwgTransportProfile,
    val reality: RealityTransportProfile?,
)
