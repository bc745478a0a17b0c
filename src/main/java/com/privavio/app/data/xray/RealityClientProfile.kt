package com.privavio.app.data.xray

/** The REALITY client settings that XrayRealityConfigFactory writes into the Xray config. */
data class RealityClientProfile(
    val serverId: String,
    val endpointIpv4: String,
    val userId: String,
    val publicKey: String,
    val shortId: String,
    val serverName: String,
)
