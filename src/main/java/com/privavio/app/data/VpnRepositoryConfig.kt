/*
 * Holds the engine mode used by the factory, which defaults to Native.
 */
package com.privavio.app.data

data class VpnRepositoryConfig(
    val mode: VpnEngineMode = VpnEngineMode.Native
)
