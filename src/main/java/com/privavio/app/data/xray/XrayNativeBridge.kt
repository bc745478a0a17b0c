/*
 * Native boundary with one registration hook for a dialer controller and one JSON string call.
 */
package com.privavio.app.data.xray

interface XrayNativeBridge {
    fun registerDialerController(controller: XrayDialerController)

    fun invoke(requestJson: String): String
}
