package com.privavio.app.data.transport

import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

private fun decodeCanonicalBase64(
    value: String,
    expectedSize: Int,
    field: String,
): ByteArray {
    val decoded = try {
        Base64.getDecoder().decode(value)
    } catch (exception: IllegalArgumentException) {
        throw IllegalArgumentException("$field is not canonical Base64", exception)
    }
    require(decoded.size == expectedSize && Base64.getEncoder().encodeToString(decoded) == value) {
        "$field is not canonical Base64"
    }
    return decoded
}

private fun decodeCanonicalBase64Url(
    value: String,
    expectedSize: Int,
    field: String,
): ByteArray {
    require(!value.contains('=')) { "$field is not unpadded Base64URL" }
    val decoded = try {
        Base64.getUrlDecoder().decode(value)
    } catch (exception: IllegalArgumentException) {
        throw IllegalArgumentException("$field is not canonical Base64URL", exception)
    }
    require(
        decoded.size == expectedSize &&
            Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value,
    ) {
        "$field is not canonical Base64URL"
    }
    return decoded
}

private fun isCanonicalIpv4(value: String): Boolean {
    val octets = value.split(*charArrayOf())
    return octets.size == 4 && octets.all { octet ->
        octet.isNotEmpty() &&
            (octet == "0" || !octet.startsWith('0')) &&
            octet.all(Char::isDigit) &&
            octet.toIntOrNull()?.let { it in 0..255 } == true
    }
}

private fun ipv4NumericValue(value: String): Long =
    value.split(*charArrayOf()).fold(0L) { result, octet -> (result shl 8) or octet.toLong() }

private fun isCanonicalIpLiteral(value: String): Boolean {
    if (isCanonicalIpv4(value)) return true
    if (!value.contains(':')) return false
    if (value.any(Char::isWhitespace)) return false
    return try {
        val address = InetAddress.getByName(value)
        address is Inet6Address && canonicalIpv6(address.address) == value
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

private fun isCanonicalUint32Range(value: String): Boolean {
    val parts = value.split(*charArrayOf())
    if (parts.size !in 1..2) return false
    val numbers =
        parts.map { part ->
            if (part.isEmpty() || part.length > 1 && part.startsWith('0')) return false
            if (!part.all(Char::isDigit)) return false
            val number = part.toLongOrNull() ?: return false
            if (number < 0L || number > 0xFFFFFFFFL) return false
            number
        }
    return numbers.size == 1 || numbers[0] <= numbers[1]
}

private fun isCanonicalDnsName(value: String): Boolean {
    if (value.length !in 1..253 || value != value.lowercase(Locale.ROOT)) return false
    val labels = value.split(*charArrayOf())
    return labels.size >= 2 && labels.all { label ->
        label.length in 1..63 &&
            label.first().isLetterOrDigit() &&
            label.last().isLetterOrDigit() &&
            label.all { character ->
                character in 'a'..'z' || character in '0'..'9' || character == '-'
            }
    }
}

private fun sha256Hex(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value)
        .joinToString("") { byte -> "".format(byte) }
