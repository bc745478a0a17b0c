/*
 * Selects which repository implementation the factory builds, and uiLabel gives each mode a
 * display string.
 */
package com.privavio.app.data

enum class VpnEngineMode {
    Demo,
    LegacyAwgAccess,
    Native;

    val uiLabel: String
        get() = when (this) {
            Demo -> "Demo (InMemory)"
            LegacyAwgAccess -> "Legacy AWG-Access bridge"
            Native -> "Native VPN engine"
        }
}
