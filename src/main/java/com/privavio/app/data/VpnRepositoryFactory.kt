/*
 * Builds the KonnVpnRepository for the configured engine mode, and maps a raw mode string to an
 * engine mode.
 */
package com.privavio.app.data

import android.content.Context

import com.privavio.domain.KonnVpnRepository

object VpnRepositoryFactory {
    fun create(
        context: Context,
        config: VpnRepositoryConfig = VpnRepositoryConfig(),
    ): KonnVpnRepository =
        when (config.mode) {
            VpnEngineMode.Demo -> InMemoryVpnRepository()
            VpnEngineMode.LegacyAwgAccess -> LegacyAwgAccessVpnRepository(context)
            // Of the three modes, only the native engine gets a permission callback, which is
            // routed through AndroidVpnPermissionBroker.
            VpnEngineMode.Native -> AmneziaWgVpnRepository(
                context = context,
                requestVpnPermission = AndroidVpnPermissionBroker::request,
            )
        }
}

fun resolveVpnEngineMode(
    rawMode: String?,
    allowDevelopmentModes: Boolean,
): VpnEngineMode {
    // Without development modes, every input gives Native. Otherwise the match ignores case, so
    // "Demo" gives Demo, and null or unknown strings fall back to Native.
    if (!allowDevelopmentModes) return VpnEngineMode.Native
    return when (rawMode?.lowercase()) {
        "demo" -> VpnEngineMode.Demo
        "legacy" -> VpnEngineMode.LegacyAwgAccess
        else -> VpnEngineMode.Native
    }
}
