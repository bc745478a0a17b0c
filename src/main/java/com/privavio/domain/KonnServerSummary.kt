/*
 * Immutable server record whose country, latency and favorite fields default to null or false.
 */
package com.privavio.domain

data class KonnServerSummary(
    val id: String,
    val displayName: String,
    val countryCode: String? = null,
    val latencyMs: Int? = null,
    val favorite: Boolean = false,
)
