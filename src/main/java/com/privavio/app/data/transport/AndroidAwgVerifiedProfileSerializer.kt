package com.privavio.app.data.transport

import android.content.Context
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.Interface
import org.amnezia.awg.config.Peer
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyFormatException
import org.amnezia.awg.crypto.KeyPair

/** Converts a verified profile into an AmneziaWG quick config string. */
internal class AndroidAwgVerifiedProfileSerializer(private val context: Context) : AwgVerifiedProfileSerializer {
    /**
     * A malformed key, address, DNS entry or endpoint throws instead of producing a partial
     * config.
     */
    @Throws(BadConfigException::class, KeyFormatException::class)
    override fun serialize(profile: VerifiedTransportProfile, privateKey: String): String {
        val awg = profile.profile.awg
        val obfuscation = awg.obfuscation
        val wgInterface = Interface.Builder()
            .setKeyPair(KeyPair(Key.fromBase64(privateKey))).parseAddresses("${awg.assignedIpv4}/32")
            .parseDnsServers(awg.dns.joinToString(",")).setMtu(awg.mtu).setJunkPacketCount(obfuscation.jc)
            .setJunkPacketMinSize(obfuscation.jmin).setJunkPacketMaxSize(obfuscation.jmax)
            .setInitPacketJunkSize(obfuscation.s1).setResponsePacketJunkSize(obfuscation.s2)
            .setCookieReplyPacketJunkSize(obfuscation.s3).setTransportPacketJunkSize(obfuscation.s4)
            .setInitPacketMagicHeader(obfuscation.h1).setResponsePacketMagicHeader(obfuscation.h2)
            .setUnderloadPacketMagicHeader(obfuscation.h3).setTransportPacketMagicHeader(obfuscation.h4)
            .build()
        val wgPeer = Peer.Builder().parsePublicKey(awg.serverPublicKey).parseEndpoint("${awg.endpointIpv4}:${awg.endpointPort}")
            .parseAllowedIPs(awg.allowedIps.joinToString(",")).setPersistentKeepalive(25).build()
        val config = Config.Builder().setInterface(wgInterface).addPeer(wgPeer).build()
        return config.toAwgQuickStringResolved(false, false, true, context)
    }
}
