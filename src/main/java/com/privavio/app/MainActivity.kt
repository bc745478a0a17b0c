/*
 * Hosts the app's Compose UI and relays VPN permission requests from a broker to the system. A
 * repository, built on first use from an optional intent extra, is shared by the home and devices
 * view models. While the activity is started, it collects pending requests from the broker and
 * launches each one once. It then reports the outcome back to the broker under the same id.
 */
package com.privavio.app

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.privavio.app.data.AndroidVpnPermissionBroker
import com.privavio.app.data.VpnRepositoryConfig
import com.privavio.app.data.resolveVpnEngineMode
import com.privavio.designsystem.theme.PrivaVioTheme
import com.privavio.domain.KonnVpnRepository
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The mode is read from the launching intent's extra, with development modes disallowed. The
     * screen receives the same mode that the repository was built with.
     */
    private val repositoryConfig by lazy {
        VpnRepositoryConfig(
            resolveVpnEngineMode(
                rawMode = intent?.getStringExtra(EXTRA_MODE),
                allowDevelopmentModes = false,
            ),
        )
    }
    private val repository: KonnVpnRepository by lazy {
        (application as PrivaVioApplication).vpnRepository(repositoryConfig)
    }
    /**
     * Id of the request currently shown to the user, or null when none is in flight. The collector
     * compares against it, and the result callback clears it so that a later request can launch.
     */
    private var launchedPermissionRequestId: Long? = null
    private val homeViewModel by viewModels<HomeViewModel> {
        HomeViewModelFactory(repository)
    }
    private val loginViewModel by viewModels<LoginViewModel> {
        LoginViewModelFactory(applicationContext)
    }
    private val devicesViewModel by viewModels<DevicesViewModel> {
        DevicesViewModelFactory(applicationContext, repository)
    }
    private val settingsViewModel by viewModels<SettingsViewModel> {
        SettingsViewModelFactory(applicationContext)
    }
    /**
     * RESULT_OK completes the request as granted, and any other code, including cancel, completes
     * it as denied. A result that arrives with no tracked id is ignored.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val id = launchedPermissionRequestId ?: return@registerForActivityResult
            launchedPermissionRequestId = null
            AndroidVpnPermissionBroker.complete(id, result.resultCode == Activity.RESULT_OK)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Collection stops when the activity stops and restarts when it starts again. A
            // request seen again after a restart is skipped by the id check.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                AndroidVpnPermissionBroker.pending.collect { request ->
                    // Launch each pending request only once, even if it is re-emitted.
                    if (request != null && launchedPermissionRequestId != request.id) {
                        launchedPermissionRequestId = request.id
                        vpnPermissionLauncher.launch(request.payload)
                    }
                }
            }
        }

        setContent {
            PrivaVioTheme {
                PrivaVioApp(
                    homeViewModel = homeViewModel,
                    loginViewModel = loginViewModel,
                    devicesViewModel = devicesViewModel,
                    settingsViewModel = settingsViewModel,
                    vpnMode = repositoryConfig.mode,
                )
            }
        }
    }

    companion object {
        private const val EXTRA_MODE = "privavio_vpn_mode"
    }
}
