/*
 * Renders the home screen of a VPN client as one scrolling list drawn only from a KonnHomeState
 * that the caller passes in. User intents go out through callbacks instead of changing that state
 * here. HomeScreen asks for a server refresh once when it first appears, and checks every
 * connection action against state.allows before forwarding it. Its only local state is a short
 * message shown as a toast. ServerLocationPicker builds the location dropdown from the server
 * catalog, and the top-level helpers turn nullable metrics, durations and byte counts into display
 * text.
 */
package com.privavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.privavio.designsystem.components.KonnConnectionStatus
import com.privavio.designsystem.components.KonnErrorState
import com.privavio.designsystem.components.KonnMetricCard
import com.privavio.designsystem.components.KonnToast
import com.privavio.designsystem.components.KonnToggleRow
import com.privavio.designsystem.theme.KonnColors
import com.privavio.designsystem.theme.KonnTheme
import com.privavio.domain.KonnAccessRequirement
import com.privavio.domain.KonnConnectionAction
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnSemanticStatus
import com.privavio.domain.allows
import com.privavio.domain.presentation

@Composable
fun HomeScreen(
    state: KonnHomeState,
    onConnectionAction: (KonnConnectionAction) -> Unit,
    onSmartRouteChange: (Boolean) -> Unit,
    onServerSelected: (String?) -> Unit,
    onRefreshServers: () -> Unit,
    vpnModeLabel: String,
    onSignInRequested: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local state that lives across recompositions through remember; a non-null value adds the
    // info toast item below, and setting it back to null removes that item.
    var actionMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the refresh runs once when HomeScreen enters composition, not on every
    // recomposition; it runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { onRefreshServers() }

    // A blocked action never reaches onConnectionAction; its message comes from the access
    // requirement instead. If presentation() or its message is null, actionMessage becomes null,
    // which also hides a toast that was already showing.
    val onAction: (KonnConnectionAction) -> Unit = { action ->
        if (!state.allows(action)) {
            actionMessage = state.accessRequirement.presentation()?.message
        } else {
            onConnectionAction(action)
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(KonnTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(KonnTheme.spacing.lg),
    ) {
        // Both toggle rows are fixed as unchecked and disabled, with no-op callbacks, so they do
        // not read or change the state.
        item {
            KonnToggleRow(
                title = "Smart route",
                description = "Routing stays disabled until verified server configurations are loaded.",
                checked = false,
                onCheckedChange = {},
                enabled = false,
            )
        }
        item {
            KonnToggleRow(
                title = "Privacy shield",
                description = "DNS leak protection requires the server catalog and route adapter.",
                checked = false,
                onCheckedChange = {},
                enabled = false,
            )
        }
        item {
            ServerLocationPicker(
                state = state,
                onServerSelected = onServerSelected,
                onRefresh = onRefreshServers,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Gets the checked onAction, not the raw onConnectionAction, so the status control's
        // buttons obey the same allows rule.
        item {
            KonnConnectionStatus(
                status = state.connectionState,
                serverName = state.selectedServer?.displayName,
                onAction = onAction,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The let adds this item only when the requirement has a presentation; otherwise the list
        // has no access card.
        state.accessRequirement.presentation()?.let { presentation ->
            item {
                KonnErrorState(
                    title = presentation.title,
                    message = presentation.message,
                    actionLabel = presentation.actionLabel,
                    onAction = {
                        if (state.accessRequirement == KonnAccessRequirement.AuthenticationRequired) {
                            // Only AuthenticationRequired leads to sign-in; every other
                            // requirement falls to the else branch and only sets the toast text.
                            onSignInRequested()
                        } else {
                            actionMessage = "${presentation.actionLabel} requires an authentication/provisioning adapter."
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(KonnTheme.spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // A null latency shows an em dash and "Unavailable"; for example 220 shows "220
                // ms" with detail "Good".
                KonnMetricCard(
                    label = "Setup latency",
                    value = state.metrics.latencyMs?.let { "$it ms" } ?: "—",
                    detail = metricQuality(state.metrics.latencyMs),
                    accent = KonnColors.cyan,
                    samples = state.metrics.latencySamples,
                    modifier = Modifier.weight(1f),
                )
                // For example 95 shows "95%" with "Setup estimate: Good"; null shows the em dash.
                KonnMetricCard(
                    label = "Route quality",
                    value = state.metrics.routeQualityPercent?.let { "$it%" } ?: "—",
                    detail = qualityLabel(state.metrics.routeQualityPercent),
                    accent = KonnColors.green,
                    samples = state.metrics.qualitySamples,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(KonnTheme.spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // The detail text checks only for Connected, so every other connection state reads
                // "Inactive".
                KonnMetricCard(
                    label = "Session time",
                    value = formatDuration(state.metrics.sessionSeconds),
                    detail = if (state.connectionState == KonnConnectionState.Connected) "Active" else "Inactive",
                    accent = KonnColors.purple,
                    modifier = Modifier.weight(1f),
                )
                // The total is download plus upload; for example 800_000 + 400_000 = 1_200_000
                // shows "1.2 MB", and the detail shows "↓ 800.0 KB  ↑ 400.0 KB".
                KonnMetricCard(
                    label = "Traffic usage",
                    value = formatBytes(state.metrics.downloadedBytes + state.metrics.uploadedBytes),
                    detail = "↓ ${formatBytes(state.metrics.downloadedBytes)}  " +
                        "↑ ${formatBytes(state.metrics.uploadedBytes)}",
                    accent = KonnColors.purple,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Dismissing the toast clears actionMessage, which removes this item on the next
        // composition.
        actionMessage?.let {
            item {
                KonnToast(
                    message = it,
                    status = KonnSemanticStatus.Info,
                    actionLabel = "Dismiss",
                    onDismiss = { actionMessage = null },
                )
            }
        }
        // Retry goes through onAction, so the allows check can block it and show the requirement
        // message instead.
        state.errorMessage?.let {
            item {
                KonnErrorState(
                    title = "Connection unavailable",
                    message = it,
                    onAction = { onAction(KonnConnectionAction.Retry) },
                )
            }
        }
        // This engine label item is always the last one in the list.
        item {
            KonnToast(message = "Active engine: $vpnModeLabel", status = KonnSemanticStatus.Info)
        }
    }
}

@Composable
private fun ServerLocationPicker(
    state: KonnHomeState,
    onServerSelected: (String?) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local to the picker; only the button opens the menu, and choosing an item or dismissing the
    // menu closes it.
    var expanded by remember { mutableStateOf(false) }
    // Looks the selected id up in the catalog; the result is null when no id is set or the id is
    // not in the current catalog.
    val selected = state.serverCatalog.firstOrNull { it.id == state.selectedServerId }
    // Three cases: a null id means automatic; a found id shows country code and name; an id
    // missing from the catalog, for example an empty one, shows the unavailable text.
    val label = when {
        state.selectedServerId == null -> "Automatic (recommended)"
        selected != null -> "${selected.countryCode} · ${selected.displayName}"
        else -> "Selected location unavailable"
    }
    // Location can change only while Disconnected or in Error; in any other connection state the
    // button is disabled.
    val canChange = state.connectionState == KonnConnectionState.Disconnected ||
        state.connectionState == KonnConnectionState.Error
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = KonnColors.surface800),
    ) {
        Column(
            modifier = Modifier.padding(KonnTheme.spacing.md),
            verticalArrangement = Arrangement.spacedBy(KonnTheme.spacing.sm),
        ) {
            Text("VPN location", style = MaterialTheme.typography.titleMedium)
            Box {
                // Also disabled while the catalog is loading, so the menu cannot open on a list
                // that is being replaced.
                OutlinedButton(
                    onClick = { expanded = true },
                    enabled = canChange && !state.isServerCatalogLoading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(label) }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // Sends null to choose automatic, the same value the label above treats as
                    // "Automatic (recommended)".
                    DropdownMenuItem(
                        text = { Text("Automatic (recommended)") },
                        onClick = {
                            expanded = false
                            onServerSelected(null)
                        },
                    )
                    // Unavailable servers still appear with a suffix but are disabled, so they
                    // cannot be picked.
                    state.serverCatalog.forEach { server ->
                        DropdownMenuItem(
                            enabled = server.available,
                            text = {
                                Text(
                                    "${server.countryCode} · ${server.displayName}" +
                                        if (server.available) "" else " — unavailable",
                                )
                            },
                            onClick = {
                                expanded = false
                                onServerSelected(server.id)
                            },
                        )
                    }
                }
            }
            if (state.isServerCatalogLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // A catalog error shows its text with a Retry button that calls the same refresh used
            // when the screen first appears.
            state.serverCatalogError?.let { error ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onRefresh) { Text("Retry") }
                }
            }
        }
    }
}

/**
 * The bounds are inclusive: 150 is "Excellent", 151 is "Good", 600 is "Fair" and 601 is "High
 * setup latency".
 */
fun metricQuality(latency: Int?): String = when {
    latency == null -> "Unavailable"
    latency <= 150 -> "Excellent"
    latency <= 300 -> "Good"
    latency <= 600 -> "Fair"
    else -> "High setup latency"
}

/**
 * Checks run from highest to lowest: 100 or more is Excellent, 90 to 99 is Good, 70 to 89 is Fair,
 * and anything below 70 needs attention.
 */
fun qualityLabel(quality: Int?): String = when {
    quality == null -> "Unavailable"
    quality >= 100 -> "Setup estimate: Excellent"
    quality >= 90 -> "Setup estimate: Good"
    quality >= 70 -> "Setup estimate: Fair"
    else -> "Setup estimate: Needs attention"
}

/**
 * Hours do not wrap at a day: 3725 gives "01:02:05" and 90000 gives "25:00:00".
 */
private fun formatDuration(seconds: Long): String {
    val hours = seconds / 3600
    val minutes = (seconds / 60) % 60
    val remainder = seconds % 60
    return "%02d:%02d:%02d".format(hours, minutes, remainder)
}

/**
 * Uses decimal units (powers of 1000), so 1_500_000_000 gives "1.50 GB" and 999 gives "999 B".
 * format uses the default locale, so the decimal separator can differ from one device to another.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_000_000_000 -> "%.2f GB".format(bytes / 1_000_000_000.0)
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
    bytes >= 1_000 -> "%.1f KB".format(bytes / 1_000.0)
    else -> "$bytes B"
}
