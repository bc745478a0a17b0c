/*
 * Builds an Xray config for a REALITY client profile and a tun file descriptor, parses the JSON
 * string it returns with org.json, and checks that the one tun inbound is routed to a VLESS
 * REALITY outbound that carries the profile's values.
 */
package com.privavio.app.data.xray

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class XrayRealityConfigFactoryTest {
    @Test
    fun routesEverythingFromTheTunInboundToTheRealityOutbound() {
        val profile = RealityClientProfile(
            "helsinki", "127.0.0.1", "0f8fad5b-d9cb-469f-a165-70867728950e", "pbk", "6baa5953e17550d3", "www.privavio.test",
        )
        // The second argument, 42, is the tun file descriptor, which must come back as the string
        // "42" under env's "xray.tun.fd".
        val config = JSONObject(XrayRealityConfigFactory.create(profile, 42))
        assertEquals("42", config.getJSONObject("env").getString("xray.tun.fd"))
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        val outbounds = config.getJSONArray("outbounds")
        // The first outbound is the default route: REALITY, with blackhole behind it.
        val reality = outbounds.getJSONObject(0)
        assertEquals(listOf("tun", "vless", "blackhole"), listOf(inbound, reality, outbounds.getJSONObject(1)).map { it.getString("protocol") })
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        assertEquals(1, rules.length())
        assertEquals(inbound.getString("tag"), rules.getJSONObject(0).getJSONArray("inboundTag").getString(0))
        assertEquals(reality.getString("tag"), rules.getJSONObject(0).getString("outboundTag"))
        val settings = reality.getJSONObject("settings")
        // The profile has no port, so 443 is the factory's own fixed value.
        assertEquals(listOf("127.0.0.1", 443, profile.userId), listOf(settings.get("address"), settings.get("port"), settings.get("id")))
        val stream = reality.getJSONObject("streamSettings").getJSONObject("realitySettings")
        // The profile's public key ("pbk") is expected under realitySettings' "password" key.
        assertEquals(listOf("www.privavio.test", "pbk", "6baa5953e17550d3"), listOf("serverName", "password", "shortId").map(stream::getString))
        // A descriptor of 2 must be rejected with IllegalArgumentException, though 42 is accepted.
        assertThrows(IllegalArgumentException::class.java) { XrayRealityConfigFactory.create(profile, 2) }
    }
}
