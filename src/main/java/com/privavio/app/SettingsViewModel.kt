/*
 * Holds the settings screen's state, seeded from the stored account email and the installed
 * version name, and exposes it as a read-only StateFlow. refresh re-reads the email. signOut logs
 * out in viewModelScope, then raises isSignedOut, which the screen resets through
 * onSignedOutHandled.
 */
package com.privavio.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.SecureCredentialStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(context: Context) : ViewModel() {
    private val credentials = SecureCredentialStore(context)
    private val api = PrivaVioApiClient(credentials)
    private val mutableState = MutableStateFlow(
        SettingsUiState(
            accountEmail = credentials.email ?: "Signed in",
            appVersion = runCatching {
                // If the lookup throws or versionName is null, the version shows as "dev".
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull() ?: "dev"
        )
    )
    val state: StateFlow<SettingsUiState> = mutableState.asStateFlow()

    fun refresh() {
        // copy keeps the version and sign-out flag, replacing only the email.
        mutableState.value = mutableState.value.copy(accountEmail = credentials.email ?: "Signed in")
    }

    fun signOut() {
        viewModelScope.launch {
            api.logout()
            // This is set only after logout returns, so the screen leaves once the call finishes.
            mutableState.value = mutableState.value.copy(isSignedOut = true)
        }
    }

    /** Clears the sign-out signal once the screen has handed it on, so a later visit shows Settings. */
    fun onSignedOutHandled() {
        mutableState.value = mutableState.value.copy(isSignedOut = false)
    }
}
