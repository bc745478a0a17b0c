/*
 * Draws the settings list from the view model's state and runs a one-time refresh each time the
 * screen enters composition. The Sign out button calls signOut on the view model. When the
 * collected state later reports isSignedOut, the screen calls onSignedOutHandled and then the
 * caller's onSignedOut. All displayed text comes from the same collected state, so any new state
 * emission recomposes the rows.
 */
package com.privavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privavio.designsystem.components.KonnButton
import com.privavio.designsystem.components.KonnButtonStyle
import com.privavio.designsystem.components.KonnCard
import com.privavio.designsystem.components.KonnSectionHeader
import com.privavio.designsystem.components.KonnSettingsRow
import com.privavio.designsystem.theme.KonnTheme

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onSignedOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, and the delegated read gives the
    // latest emitted value on each recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // A constant key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }
    // Leave the screen once the view model reports the sign-out as done.
    LaunchedEffect(state.isSignedOut) {
        // This effect also runs on first composition while the flag is false (it is cleared once
        // handed on), so the check prevents an immediate exit. Keying on the flag reruns the effect
        // only when it changes.
        if (state.isSignedOut) {
            // Acknowledging first lets the view model reset its state before the caller reacts to
            // the sign-out.
            viewModel.onSignedOutHandled()
            onSignedOut()
        }
    }

    val spacing = KonnTheme.spacing
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.lg),
    ) {
        item {
            KonnSectionHeader("Settings")
        }
        item {
            KonnCard(modifier = Modifier.fillMaxWidth()) {
                KonnSectionHeader("Account")
                // The empty onClick makes this row display-only.
                KonnSettingsRow(
                    title = state.accountEmail,
                    subtitle = "Signed in",
                    onClick = {},
                )
                KonnButton(
                    text = "Sign out",
                    onClick = viewModel::signOut,
                    modifier = Modifier.fillMaxWidth(),
                    style = KonnButtonStyle.Secondary,
                )
            }
        }
        item {
            KonnCard(modifier = Modifier.fillMaxWidth()) {
                KonnSectionHeader("About")
                KonnSettingsRow(
                    title = "PrivaVio for Android",
                    subtitle = state.appVersion,
                    onClick = {},
                )
            }
        }
    }
}
