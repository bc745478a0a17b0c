/*
 * Root composable that shows either a full-screen login or a three-tab scaffold, chosen by a route
 * held in local Compose state. Home state is collected from HomeViewModel, and its access
 * requirement picks the starting route once. Sign-in requests from Home and Settings call
 * forceReauthentication on LoginViewModel before switching to Login. A successful login refreshes
 * the home access state and then returns to Home.
 */
package com.privavio.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privavio.app.data.VpnEngineMode
import com.privavio.designsystem.theme.KonnColors
import com.privavio.domain.KonnAccessRequirement

@Composable
fun PrivaVioApp(
    homeViewModel: HomeViewModel,
    loginViewModel: LoginViewModel,
    devicesViewModel: DevicesViewModel,
    settingsViewModel: SettingsViewModel,
    vpnMode: VpnEngineMode,
) {
    // Collection follows the lifecycle, so updates pause while the screen is below the started
    // state, and each new emission recomposes this function.
    val homeState by homeViewModel.state.collectAsStateWithLifecycle()
    // With no keys, remember computes the start route only on first composition. A later change in
    // accessRequirement does not move the user, and only the callbacks below change the route.
    var currentRoute by remember {
        mutableStateOf(
            if (homeState.accessRequirement == KonnAccessRequirement.AuthenticationRequired) {
                AppRoute.Login
            } else {
                AppRoute.Home
            }
        )
    }

    // The early return skips the Scaffold, so the login screen has no bottom bar and no tab can be
    // chosen until authentication succeeds.
    if (currentRoute == AppRoute.Login) {
        LoginScreen(
            viewModel = loginViewModel,
            onAuthenticated = {
                homeViewModel.refreshAccessState()
                currentRoute = AppRoute.Home
            }
        )
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = KonnColors.bg850) {
                // The list order sets the tab order left to right. Login is not a tab and is
                // reached only through the sign-in callbacks.
                listOf(
                    Triple(AppRoute.Home, "Home", Icons.Default.Home),
                    Triple(AppRoute.Devices, "Devices", Icons.Default.Devices),
                    Triple(AppRoute.Settings, "Settings", Icons.Default.Settings)
                ).forEach { (route, label, icon) ->
                    NavigationBarItem(
                        selected = currentRoute == route,
                        onClick = { currentRoute = route },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = KonnColors.primary,
                            selectedTextColor = KonnColors.primary,
                            indicatorColor = KonnColors.surface750,
                            unselectedIconColor = KonnColors.textMuted,
                            unselectedTextColor = KonnColors.textMuted
                        )
                    )
                }
            }
        },
        containerColor = KonnColors.bg900
    ) { padding ->
        when (currentRoute) {
            // Home's user actions go straight to HomeViewModel methods, while the screen only
            // renders the collected state.
            AppRoute.Home -> HomeScreen(
                state = homeState,
                onConnectionAction = homeViewModel::perform,
                onSmartRouteChange = homeViewModel::setSmartRoute,
                onServerSelected = homeViewModel::selectServer,
                onRefreshServers = homeViewModel::refreshServerCatalog,
                vpnModeLabel = vpnMode.uiLabel,
                onSignInRequested = {
                    loginViewModel.forceReauthentication()
                    currentRoute = AppRoute.Login
                },
                modifier = Modifier.padding(padding)
            )
            AppRoute.Devices -> DevicesScreen(devicesViewModel, Modifier.padding(padding))
            // The middle argument is the callback that sends the user back to login, with the same
            // two steps as Home's sign-in request.
            AppRoute.Settings -> SettingsScreen(settingsViewModel, {
                loginViewModel.forceReauthentication()
                currentRoute = AppRoute.Login
            }, Modifier.padding(padding))
            // The Login case returns early above, so nothing is drawn for it inside the scaffold.
            AppRoute.Login -> Unit
        }
    }
}
