/*
 * Shows the user's devices from the view model's state and runs the revoke confirmation flow. The
 * screen starts a load on entry, then builds a header, an optional spinner, an optional error with
 * retry, and one card per device. Tapping revoke on a revocable card tells the view model which
 * device is pending, and a modal drawn from that state sends confirm or cancel back to it.
 */
package com.privavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privavio.designsystem.components.KonnDeviceCard
import com.privavio.designsystem.components.KonnDeviceUi
import com.privavio.designsystem.components.KonnErrorState
import com.privavio.designsystem.components.KonnLabel
import com.privavio.designsystem.components.KonnModal
import com.privavio.designsystem.theme.KonnTheme

@Composable
fun DevicesScreen(
    viewModel: DevicesViewModel,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, so the list updates only while
    // visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    val spacing = KonnTheme.spacing

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.lg),
    ) {
        item { KonnLabel(text = "Your Devices") }
        // Loading and error rows are independent, so both appear if both are set.
        if (state.isLoading) {
            item { CircularProgressIndicator(modifier = Modifier.fillMaxWidth().wrapContentWidth()) }
        }
        state.errorMessage?.let {
            item { KonnErrorState("Could not load devices", it, onAction = viewModel::load) }
        }
        // Keys must be unique, since LazyColumn throws on duplicate ids. The online flag needs an
        // exact "Active" label, and tapping revoke on a card whose canRevoke is false does
        // nothing.
        items(state.devices, key = { it.id }) { device ->
            KonnDeviceCard(
                device = KonnDeviceUi(
                    name = device.name,
                    type = device.platform + " · " + device.subtitle,
                    status = device.statusLabel,
                    online = device.statusLabel == "Active",
                ),
                onRevoke = { if (device.canRevoke) viewModel.requestRevoke(device) },
            )
        }
    }

    // The modal shows whenever pendingRevoke is non-null. Cancel and an outside dismiss both call
    // dismissRevoke.
    state.pendingRevoke?.let { device ->
        KonnModal(
            title = "Revoke " + device.name + "?",
            body = if (device.isThisDevice) {
                "This is the device you're using now. Revoking it will disconnect your VPN connection immediately."
            } else {
                "This device will lose VPN access immediately."
            },
            primaryLabel = "Revoke",
            onPrimaryAction = viewModel::confirmRevoke,
            onDismiss = viewModel::dismissRevoke,
            secondaryLabel = "Cancel",
            onSecondaryAction = viewModel::dismissRevoke,
        )
    }
}
