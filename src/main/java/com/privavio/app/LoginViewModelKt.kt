@file:JvmName("LoginViewModelKt")

package com.privavio.app

/**
 * Clears the session and password but keeps the typed email for re-entry.
 */
internal fun LoginUiState.forcedReauthentication(): LoginUiState = copy(
    isAuthenticated = false,
    isSubmitting = false,
    errorMessage = null,
    password = "",
)
