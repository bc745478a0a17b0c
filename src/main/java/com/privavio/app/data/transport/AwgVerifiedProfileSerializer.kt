package com.privavio.app.data.transport

import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.crypto.KeyFormatException

/** Turns a verified transport profile and a private key into an AWG configuration. */
internal fun interface AwgVerifiedProfileSerializer {
    /**
     * Callers must handle both failures: rejected configuration values and a malformed private
     * key.
     */
    @Throws(BadConfigException::class, KeyFormatException::class)
    fun serialize(profile: VerifiedTransportProfile, privateKey: String): String
}
