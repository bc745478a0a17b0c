/*
 * Immutable settings screen state: account text, version label, one-shot sign-out flag.
 */
package com.privavio.app

data class SettingsUiState(
    val accountEmail: String = "Signed in",
    val appVersion: String = "dev",
    val isSignedOut: Boolean = false,
)
