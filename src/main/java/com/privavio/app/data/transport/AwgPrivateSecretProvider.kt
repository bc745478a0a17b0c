package com.privavio.app.data.transport

/** Supplies the device's AmneziaWG private key as Base64 when a tunnel starts. */
fun interface AwgPrivateSecretProvider {
    fun privateKey(): String
}
