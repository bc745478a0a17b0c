/*
 * Stand-in for the embedded Xray core: the native library (built from Go) that the app links on
 * devices and reaches through one JSON call plus a dialer callback. It can't be had from Maven
 * Central, so this plain JVM version answers the same JSON calls (runXrayFromJson, stopXray,
 * getXrayState): it checks the config it is given and keeps a running/stopped state. It opens no
 * TUN, dials nothing and proxies no traffic.
 */
package xraycore

import org.json.JSONArray
import org.json.JSONObject

/** The core calls this for each socket it dials; the answer says whether the socket was protected. */
fun interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object XrayCore {
    // Kept for the sockets a real core dials; this stand-in dials none.
    private var dialerController: DialerController? = null
    private var running = false

    @Synchronized
    fun registerDialerController(controller: DialerController) {
        dialerController = controller
    }

    /**
     * Takes {"apiVersion":1,"method":...,"payload":{...}} and answers {"success":true,"data":{...}}
     * or {"success":false,"error":...}.
     */
    @Synchronized
    fun invoke(requestJson: String): String = try {
        val request = JSONObject(requestJson)
        require(request.getInt("apiVersion") == 1) { "unsupported apiVersion" }
        val data = when (val method = request.getString("method")) {
            "runXrayFromJson" -> { start(request.getJSONObject("payload").getString("configJSON")); null }
            "stopXray" -> { running = false; null }
            "getXrayState" -> JSONObject().put("running", running)
            else -> throw IllegalArgumentException("unknown method $method")
        }
        JSONObject().put("success", true).apply { if (data != null) put("data", data) }.toString()
    } catch (error: Exception) {
        JSONObject().put("success", false).put("error", error.message ?: error.javaClass.name).toString()
    }

    private fun start(configJson: String) {
        check(!running) { "Xray is already running" }
        val config = JSONObject(configJson)
        val inbounds = config.getJSONArray("inbounds").objects()
        val outbounds = config.getJSONArray("outbounds").objects()
        require(inbounds.isNotEmpty() && outbounds.isNotEmpty()) { "config needs an inbound and an outbound" }
        (inbounds + outbounds).forEach { require(it.getString("protocol").isNotBlank()) { "protocol missing" } }
        if (inbounds.any { it.getString("protocol") == "tun" }) {
            val fd = config.getJSONObject("env").getString("xray.tun.fd").toInt()
            require(fd >= 0) { "tun fd is invalid" }
        }
        outbounds.filter { it.getString("protocol") == "vless" }.forEach { outbound ->
            val settings = outbound.getJSONObject("settings")
            require(settings.getString("address").isNotBlank()) { "vless address missing" }
            require(settings.getInt("port") in 1..65535) { "vless port is invalid" }
            require(settings.getString("id").isNotBlank()) { "vless id missing" }
        }
        val inboundTags = inbounds.map { it.optString("tag") }.toSet()
        val outboundTags = outbounds.map { it.optString("tag") }.toSet()
        config.optJSONObject("routing")?.optJSONArray("rules")?.objects()?.forEach { rule ->
            require(rule.getString("outboundTag") in outboundTags) { "rule names an unknown outbound" }
            rule.optJSONArray("inboundTag")?.let { tags ->
                (0 until tags.length()).forEach { index ->
                    require(tags.getString(index) in inboundTags) { "rule names an unknown inbound" }
                }
            }
        }
        running = true
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
