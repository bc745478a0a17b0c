/*
 * Names a profile and its server and chooses a fallback mode; init checks both IDs, and copy()
 * runs that check too.
 */
package com.privavio.domain.transport

data class TransportProfile(
    val profileId: String,
    val serverId: String,
    val fallbackMode: TransportFallbackMode = TransportFallbackMode.AwgOnly
) {
    init {
        require(profileId.isNotBlank() && profileId.length <= 128) { "Transport profile ID must be nonblank and bounded" }
        // Requires one lowercase letter or digit, then up to 63 lowercase letters, digits or
        // hyphens, so "Edge-1" fails.
        require(serverId.matches(Regex("^[a-z0-9][a-z0-9-]{0,63}$"))) { "Transport server ID must be canonical and bounded" }
    }
}
