// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: an X25519 key pair. The public key is X25519(private key, base point 9), computed with the
// JDK's XDH key agreement.
package org.amnezia.awg.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement

class KeyPair(val privateKey: Key) {
    /** Generates a fresh private key. */
    constructor() : this(generatePrivateKey())

    val publicKey: Key = publicKeyOf(privateKey)

    private companion object {
        val random = SecureRandom()

        /** 32 random bytes, clamped as Curve25519 private keys are. */
        fun generatePrivateKey(): Key {
            val bytes = ByteArray(Key.KEY_LENGTH).also { random.nextBytes(it) }
            bytes[0] = (bytes[0].toInt() and 248).toByte()
            bytes[31] = ((bytes[31].toInt() and 127) or 64).toByte()
            return Key.fromBytes(bytes)
        }

        fun publicKeyOf(privateKey: Key): Key {
            val factory = KeyFactory.getInstance("XDH")
            val scalar = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.getBytes()))
            val basePoint = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
            val agreement = KeyAgreement.getInstance("XDH")
            agreement.init(scalar)
            agreement.doPhase(basePoint, true)
            return Key.fromBytes(agreement.generateSecret())
        }
    }
}
