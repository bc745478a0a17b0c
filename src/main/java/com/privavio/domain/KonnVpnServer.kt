/*
 * Server entry with location, availability, an optional automatic rank and a derived display name.
 */
package com.privavio.domain

data class KonnVpnServer(
    val id: String,
    val name: String,
    val countryCode: String,
    val city: String,
    val available: Boolean,
    val automaticRank: Int?,
) {
    /**
     * A blank city gives just the name; city "Oslo" with name "Norway" gives "Oslo, Norway".
     */
    val displayName: String
        get() = if (city.isBlank()) name else "$city, $name"
}
