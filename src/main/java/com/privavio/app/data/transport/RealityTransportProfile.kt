/*
 * Groups one endpoint's connection settings as immutable strings plus an integer port; data class
 * equality compares every field.
 */
package com.privavio.app.data.transport

data class RealityTransportProfile(
    val endpointIpv4: String,
    val endpointPort: Int,
    val userId: String,
    val publicKey: String,
    val shortId: String,
    val serverName: String,
    val fingerprint: String,
    val flow: String,
    val network: String,
    val encryption: String,
    val security: String,
)
