/*
 * Compile-time constants stating that shared TUN support is available and why.
 */
package com.privavio.app.data.transport

internal object CurrentAwgSharedTunCapability {
    const val isSupported = true
    const val reason = "amneziawg-android 2.3.7 low-level awgTurnOn FD contract and serializer are compile-time bound"
}
