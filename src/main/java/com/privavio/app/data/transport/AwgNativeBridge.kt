/*
 * Declares native tunnel operations; all but turnOn address a tunnel by an integer handle.
 */
package com.privavio.app.data.transport

internal interface AwgNativeBridge {
    fun getConfig(handle: Int): String?
    fun socketV4(handle: Int): Int
    fun socketV6(handle: Int): Int
    fun turnOff(handle: Int)
    fun turnOn(name: String, fd: Int, config: String, uapiPath: String): Int
}
