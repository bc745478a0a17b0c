/*
 * Builds the Xray config for one Reality profile as a JSON string. The config has a tun inbound
 * fed by the given Android TUN descriptor, a VLESS outbound that reaches the profile's IPv4
 * endpoint over Reality, and a blackhole outbound. A single field rule routes everything from the
 * tun inbound tag to the Reality outbound tag, so each tag constant must match between the
 * inbound, outbound and rule entries.
 */
package com.privavio.app.data.xray

import org.json.JSONArray
import org.json.JSONObject

object XrayRealityConfigFactory {
    /**
     * This one value is used both as the inbound's tag and as the routing rule's inboundTag.
     */
    private const val TUN_TAG = "privavio-tun"
    private const val REALITY_TAG = "privavio-reality"
    private const val BLOCK_TAG = "privavio-block"
    private const val TUN_MTU = 1_380
    /**
     * Every profile is dialed on this port; the profile supplies only the address.
     */
    private const val REALITY_PORT = 443

    fun create(profile: RealityClientProfile, tunFileDescriptor: Int): String {
        // Descriptors 0, 1 and 2 are standard input, output and error, so a TUN descriptor must be
        // 3 or higher.
        require(tunFileDescriptor >= 3) { "Android TUN file descriptor is invalid" }

        // The descriptor goes under env as a string, so 42 becomes "42". Inside realitySettings,
        // the profile's publicKey is stored under the key password.
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("env", JSONObject().put("xray.tun.fd", tunFileDescriptor.toString()))
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("tag", TUN_TAG)
                        .put("port", 0)
                        .put("protocol", "tun")
                        .put("settings", JSONObject().put("mtu", TUN_MTU)),
                ),
            )
            .put(
                "outbounds",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("tag", REALITY_TAG)
                            .put("protocol", "vless")
                            .put(
                                "settings",
                                JSONObject()
                                    .put("address", profile.endpointIpv4)
                                    .put("port", REALITY_PORT)
                                    .put("id", profile.userId)
                                    .put("encryption", "none")
                                    .put("flow", "xtls-rprx-vision"),
                            )
                            .put(
                                "streamSettings",
                                JSONObject()
                                    .put("method", "raw")
                                    .put("security", "reality")
                                    .put(
                                        "realitySettings",
                                        JSONObject()
                                            .put("fingerprint", "chrome")
                                            .put("serverName", profile.serverName)
                                            .put("password", profile.publicKey)
                                            .put("shortId", profile.shortId)
                                            .put("spiderX", ""),
                                    ),
                            ),
                    )
                    .put(
                        JSONObject()
                            .put("tag", BLOCK_TAG)
                            .put("protocol", "blackhole"),
                    ),
            )
            .put(
                "routing",
                JSONObject()
                    .put("domainStrategy", "IPIfNonMatch")
                    .put(
                        "rules",
                        JSONArray().put(
                            JSONObject()
                                .put("type", "field")
                                .put("inboundTag", JSONArray().put(TUN_TAG))
                                .put("outboundTag", REALITY_TAG),
                        ),
                    ),
            )
        // org.json's toString emits compact JSON without extra whitespace.
        return config.toString()
    }
}
