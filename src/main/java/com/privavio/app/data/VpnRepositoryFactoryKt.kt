@file:JvmName("VpnRepositoryFactoryKt")

package com.privavio.app.data

fun resolveVpnEngineMode(
    rawMode: String?,
    allowDevelopmentModes: Boolean,
): VpnEngineMode {
    // Without development modes, rawMode is ignored.
    if (!allowDevelopmentModes) return VpnEngineMode.Native
    // Matching ignores case. Null or unknown values fall back to Native.
    return when (rawMode?.lowercase()) {
        "demo" -> VpnEngineMode.Demo
        "legacy" -> VpnEngineMode.LegacyAwgAccess
        else -> VpnEngineMode.Native
    }
}
