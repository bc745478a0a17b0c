package com.privavio.app.data.transport

/**
 * AmneziaWG obfuscation settings as given: junk packet count and size bounds, the junk sizes of
 * the four packet types and their magic headers, each a value or a "low-high" range.
 */
data class AwgObfuscationProfile(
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
)
