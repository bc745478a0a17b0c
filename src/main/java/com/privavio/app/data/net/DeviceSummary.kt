package com.privavio.app.data.net

/** One device of the account as listed by GET /api/devices; timestamps are the server's ISO-8601 text. */
data class DeviceSummary(
    val id: Long,
    val name: String,
    val platform: String,
    val assignedVpnIp: String?,
    val provisioningState: String,
    val revokedAt: String?,
    val createdAt: String,
    val lastSeenAt: String?,
)
