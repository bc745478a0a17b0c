/*
 * Keeps one repository holder per VPN engine mode for the process lifetime, building each from the
 * application context on first request.
 */
package com.privavio.app

import android.app.Application
import com.privavio.app.data.ApplicationScopedValue
import com.privavio.app.data.VpnEngineMode
import com.privavio.app.data.VpnRepositoryConfig
import com.privavio.app.data.VpnRepositoryFactory
import com.privavio.domain.KonnVpnRepository
import java.util.concurrent.ConcurrentHashMap

class PrivaVioApplication : Application() {
    private val repositories =
        ConcurrentHashMap<VpnEngineMode, ApplicationScopedValue<KonnVpnRepository>>()

    /**
     * Entries are keyed only by mode, so a later config with the same mode but other settings
     * reuses the holder made from the first config.
     */
    fun vpnRepository(config: VpnRepositoryConfig): KonnVpnRepository =
        repositories.getOrPut(config.mode) {
            ApplicationScopedValue { VpnRepositoryFactory.create(applicationContext, config) }
        }.get()
}
