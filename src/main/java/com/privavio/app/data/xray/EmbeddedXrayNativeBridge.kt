package com.privavio.app.data.xray

import xraycore.DialerController
import xraycore.XrayCore

/** Hands each call unchanged to the Xray core embedded in the app. */
object EmbeddedXrayNativeBridge : XrayNativeBridge {
    override fun registerDialerController(controller: XrayDialerController) =
        XrayCore.registerDialerController(DialerController(controller::protectFd))

    override fun invoke(requestJson: String): String = XrayCore.invoke(requestJson)
}
