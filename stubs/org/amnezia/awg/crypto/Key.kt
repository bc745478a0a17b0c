// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: a 32-byte Curve25519 key, read from and written as Base64.
package org.amnezia.awg.crypto

import java.util.Base64

class Key private constructor(private val bytes: ByteArray) {
    internal fun getBytes(): ByteArray = bytes.copyOf()

    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    override fun equals(other: Any?): Boolean = other is Key && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        const val KEY_LENGTH = 32

        @Throws(KeyFormatException::class)
        fun fromBase64(str: String): Key {
            val decoded = try {
                Base64.getDecoder().decode(str)
            } catch (e: IllegalArgumentException) {
                throw KeyFormatException("Key is not valid Base64", e)
            }
            return fromBytes(decoded)
        }

        @Throws(KeyFormatException::class)
        internal fun fromBytes(bytes: ByteArray): Key {
            if (bytes.size != KEY_LENGTH) throw KeyFormatException("Key must be $KEY_LENGTH bytes, not ${bytes.size}")
            return Key(bytes.copyOf())
        }
    }
}
