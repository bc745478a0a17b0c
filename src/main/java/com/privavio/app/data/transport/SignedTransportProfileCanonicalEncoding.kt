/*
 * Turns a signed transport profile envelope into a fixed binary byte sequence. It writes a domain
 * string, then the envelope header, then the profile, AWG and optional reality fields in a set
 * order. Strings and string lists carry big-endian int length or count prefixes, and instants
 * become .NET ticks. signatureBase64 and envelopeSha256 are not written, so the output does not
 * depend on them.
 */
package com.privavio.app.data.transport

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.Instant

object SignedTransportProfileCanonicalEncoding {
    private const val DOMAIN = "PrivaVio.TransportProfileEnvelope.v1"
    /**
     * Ticks from the .NET origin to the Unix epoch; an instant 1 s after the Unix epoch encodes as
     * 621_355_968_010_000_000.
     */
    private const val DOTNET_UNIX_EPOCH_TICKS = 621_355_968_000_000_000L

    fun encode(envelope: SignedTransportProfileEnvelope): ByteArray {
        return ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { stream ->
                stream.writeString(DOMAIN)
                stream.writeInt(envelope.envelopeVersion)
                stream.writeString(envelope.keyId)
                stream.writeString(envelope.algorithm)
                val profile = envelope.profile
                stream.writeInt(profile.schemaVersion)
                stream.writeString(profile.profileId)
                stream.writeLong(profile.revision)
                stream.writeLong(profile.issuedAt.toDotNetTicks())
                stream.writeLong(profile.expiresAt.toDotNetTicks())
                stream.writeLong(profile.ownerUserId)
                stream.writeLong(profile.deviceId)
                stream.writeString(profile.devicePublicKey)
                stream.writeInt(1)
                stream.writeString(profile.serverId)
                stream.writeInt(profile.fallbackMode.wireValue)
                stream.writeStrings(profile.endpointIpv4Allowlist)
                val awg = profile.awg
                stream.writeString(awg.endpointIpv4)
                stream.writeInt(awg.endpointPort)
                stream.writeString(awg.assignedIpv4)
                stream.writeStrings(awg.allowedIps)
                stream.writeStrings(awg.dns)
                stream.writeInt(awg.mtu)
                stream.writeString(awg.serverPublicKey)
                val obfuscation = awg.obfuscation
                stream.writeInt(obfuscation.jc)
                stream.writeInt(obfuscation.jmin)
                stream.writeInt(obfuscation.jmax)
                stream.writeInt(obfuscation.s1)
                stream.writeInt(obfuscation.s2)
                stream.writeInt(obfuscation.s3)
                stream.writeInt(obfuscation.s4)
                stream.writeString(obfuscation.h1)
                stream.writeString(obfuscation.h2)
                stream.writeString(obfuscation.h3)
                stream.writeString(obfuscation.h4)
                // Presence flag: 0 means no reality block follows, and 1 is followed by ten
                // strings and one port int.
                stream.writeInt(if (profile.reality == null) 0 else 1)
                profile.reality?.let { reality ->
                    stream.writeString(reality.endpointIpv4)
                    stream.writeInt(reality.endpointPort)
                    stream.writeString(reality.userId)
                    stream.writeString(reality.publicKey)
                    stream.writeString(reality.shortId)
                    stream.writeString(reality.serverName)
                    stream.writeString(reality.fingerprint)
                    stream.writeString(reality.flow)
                    stream.writeString(reality.network)
                    stream.writeString(reality.encryption)
                    stream.writeString(reality.security)
                }
            }
            // This reads the buffer after the DataOutputStream is closed, which flushes it.
            // Closing a ByteArrayOutputStream has no effect, so its buffer can still be read.
            output.toByteArray()
        }
    }

    // .NET DateTime ticks: 100 ns units counted from 0001-01-01
    private fun Instant.toDotNetTicks(): Long =
        Math.addExact(
            Math.multiplyExact(epochSecond, 10_000_000L),
            nano.toLong() / 100L,
        ) + DOTNET_UNIX_EPOCH_TICKS

    /**
     * The prefix is the UTF-8 byte count, not the character count: "é" writes 00 00 00 02 and then
     * C3 A9.
     */
    private fun DataOutputStream.writeString(value: String) {
        writeBytes(value.toByteArray(Charsets.UTF_8))
    }

    private fun DataOutputStream.writeBytes(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    /**
     * The count comes first, then each element with its own length prefix; an empty list writes
     * only four zero bytes.
     */
    private fun DataOutputStream.writeStrings(values: List<String>) {
        writeInt(values.size)
        values.forEach { writeString(it) }
    }
}
