/*
 * Strict parsing and format checks for profile fields: exact-length Base64 and unpadded Base64URL
 * decoding, canonical IPv4 and IPv6 literals, unsigned 32-bit ranges, lowercase DNS names and
 * SHA-256 hex digests. Each check accepts only one spelling per value, mostly by decoding,
 * re-encoding and comparing with the input. The decoders throw IllegalArgumentException naming the
 * field, and the predicates return false.
 */
package com.privavio.app.data.transport

import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

internal fun decodeCanonicalBase64(
    value: String,
    expectedBytes: Int,
    field: String,
): ByteArray {
    val decoded = try {
        Base64.getDecoder().decode(value)
    } catch (exception: IllegalArgumentException) {
        throw IllegalArgumentException("$field is not canonical Base64", exception)
    }
    // Re-encoding and comparing rejects input that decodes but is spelled differently, such as
    // unpadded text, while the size check pins the byte length.
    require(decoded.size == expectedBytes && Base64.getEncoder().encodeToString(decoded) == value) {
        "$field is not canonical Base64"
    }
    return decoded
}

internal fun decodeCanonicalBase64Url(
    value: String,
    expectedBytes: Int,
    field: String,
): ByteArray {
    // The URL decoder tolerates padding, so it is refused before decoding.
    require(!value.contains('=')) { "$field is not unpadded Base64URL" }
    val decoded = try {
        Base64.getUrlDecoder().decode(value)
    } catch (exception: IllegalArgumentException) {
        throw IllegalArgumentException("$field is not canonical Base64URL", exception)
    }
    require(
        decoded.size == expectedBytes &&
            Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value,
    ) {
        "$field is not canonical Base64URL"
    }
    return decoded
}

internal fun String.isCanonicalIpv4(): Boolean {
    val octets = split('.')
    return octets.size == 4 && octets.all { octet ->
        octet.isNotEmpty() &&
            (octet == "0" || !octet.startsWith('0')) &&
            octet.all(Char::isDigit) &&
            octet.toIntOrNull()?.let { it in 0..255 } == true
    }
}

internal fun String.ipv4NumericValue(): Long =
    split('.').fold(0L) { result, octet -> (result shl 8) or octet.toLong() }

internal fun String.isCanonicalIpLiteral(): Boolean {
    if (isCanonicalIpv4()) return true
    if (!contains(':')) return false
    if (any(Char::isWhitespace)) return false
    return try {
        val address = InetAddress.getByName(this)
        // Only text identical to canonicalIpv6 output passes, so uppercase hex, leading zeros or
        // an uncollapsed zero run fail, and so does any result that is not an Inet6Address.
        address is Inet6Address && canonicalIpv6(address.address) == this
    } catch (exception: Exception) {
        false
    }
}

/** Formats the address in hex groups, collapsing the longest run of two or more zero groups to "::". */
private fun canonicalIpv6(bytes: ByteArray): String {
    val groups =
        (0 until 8).map { index ->
            ((bytes[index * 2].toInt() and 0xFF) shl 8) or
                (bytes[index * 2 + 1].toInt() and 0xFF)
        }
    var zeroStart = -1
    var zeroLength = 0
    var index = 0
    while (index < groups.size) {
        if (groups[index] != 0) {
            index++
            continue
        }
        val start = index
        while (index < groups.size && groups[index] == 0) {
            index++
        }
        val length = index - start
        // Strict > keeps the earliest of equally long runs, and a single zero group stays as 0;
        // 2001:db8:0:0:1:0:0:1 becomes 2001:db8::1:0:0:1.
        if (length >= 2 && length > zeroLength) {
            zeroStart = start
            zeroLength = length
        }
    }
    if (zeroStart < 0) {
        return groups.joinToString(":") { it.toString(16) }
    }
    val prefix = groups.take(zeroStart).joinToString(":") { it.toString(16) }
    val suffix =
        groups.drop(zeroStart + zeroLength).joinToString(":") { it.toString(16) }
    return when {
        prefix.isEmpty() && suffix.isEmpty() -> "::"
        prefix.isEmpty() -> "::$suffix"
        suffix.isEmpty() -> "$prefix::"
        else -> "$prefix::$suffix"
    }
}

internal fun String.isCanonicalUint32Range(): Boolean {
    val parts = split('-')
    if (parts.size !in 1..2) return false
    val numbers =
        parts.map { part ->
            if (part.isEmpty() || part.length > 1 && part.startsWith('0')) return false
            if (!part.all(Char::isDigit)) return false
            val number = part.toLongOrNull() ?: return false
            if (number < 0L || number > 0xFFFFFFFFL) return false
            number
        }
    // "5" and "5-10" pass, but "10-5" fails.
    return numbers.size == 1 || numbers[0] <= numbers[1]
}

internal fun String.isCanonicalDnsName(): Boolean {
    // Any uppercase letter fails, and a trailing dot leaves an empty last label that fails the
    // length check.
    if (length !in 1..253 || this != lowercase(Locale.ROOT)) return false
    val labels = split('.')
    return labels.size >= 2 && labels.all { label ->
        label.length in 1..63 &&
            label.first().isLetterOrDigit() &&
            label.last().isLetterOrDigit() &&
            label.all { character ->
                character in 'a'..'z' || character in '0'..'9' || character == '-'
            }
    }
}

/**
 * Yields 64 lowercase hex characters, two per digest byte.
 */
internal fun ByteArray.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(this)
        .joinToString("") { byte -> "%02x".format(byte) }
