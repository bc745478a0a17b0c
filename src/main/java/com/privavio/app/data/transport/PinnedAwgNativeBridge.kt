/*
 * Forwards each AWG tunnel call unchanged to the matching static GoBackend function, passing
 * names, descriptors and handles straight through.
 */
package com.privavio.app.data.transport

import org.amnezia.awg.backend.GoBackend

object PinnedAwgNativeBridge : AwgNativeBridge {
    override fun turnOn(name: String, fd: Int, config: String, uapiPath: String): Int =
        GoBackend.awgTurnOn(name, fd, config, uapiPath)

    override fun getConfig(handle: Int): String? = GoBackend.awgGetConfig(handle)
    override fun socketV4(handle: Int): Int = GoBackend.awgGetSocketV4(handle)
    override fun socketV6(handle: Int): Int = GoBackend.awgGetSocketV6(handle)
    override fun turnOff(handle: Int) = GoBackend.awgTurnOff(handle)
}
