/*
 * Drives a login form by keeping an immutable LoginUiState in a MutableStateFlow that the UI reads
 * through state. Field edits replace the state with a copy. submit marks it as submitting and
 * calls the API client in viewModelScope; success stores the trimmed email and clears the
 * password, and failure sets an error message. forceReauthentication resets the state through the
 * extension at the end.
 */
package com.privavio.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privavio.app.data.net.ApiException
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.SecureCredentialStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(context: Context) : ViewModel() {
    private val credentials = SecureCredentialStore(context)
    private val api = PrivaVioApiClient(credentials)
    private val mutableState = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = mutableState.asStateFlow()

    fun setEmail(value: String) {
        // Any edit clears an earlier error message so it does not stay next to changed input.
        mutableState.value = mutableState.value.copy(email = value, errorMessage = null)
    }

    fun setPassword(value: String) {
        mutableState.value = mutableState.value.copy(password = value, errorMessage = null)
    }

    fun forceReauthentication() {
        mutableState.value = mutableState.value.forcedReauthentication()
    }

    fun submit() {
        val current = mutableState.value
        // Ignores taps while a request is running and fields that are blank or whitespace-only,
        // without showing an error.
        if (current.isSubmitting || current.email.isBlank() || current.password.isBlank()) return

        // Set before launching so that a second submit call sees isSubmitting true and returns.
        mutableState.value = current.copy(isSubmitting = true, errorMessage = null)
        viewModelScope.launch {
            try {
                api.login(current.email.trim(), current.password)
                credentials.email = current.email.trim()
                // Copies the latest state rather than current, so edits made during the request
                // are kept, except the password, which is cleared.
                mutableState.value = mutableState.value.copy(
                    isSubmitting = false,
                    password = "",
                    isAuthenticated = true,
                )
            } catch (error: ApiException) {
                // For example, 401 gives the invalid-credentials text and 500 gives the generic
                // retry text.
                val message = if (error.statusCode == 401) {
                    INVALID_CREDENTIALS_MESSAGE
                } else {
                    SIGN_IN_FAILED_MESSAGE
                }
                mutableState.value = mutableState.value.copy(
                    isSubmitting = false,
                    errorMessage = message,
                )
            } catch (error: Exception) {
                // Any other exception gets the connection message.
                mutableState.value = mutableState.value.copy(
                    isSubmitting = false,
                    errorMessage = CONNECTION_FAILED_MESSAGE,
                )
            }
        }
    }

    private companion object {
        const val INVALID_CREDENTIALS_MESSAGE = "Invalid email or password."
        const val SIGN_IN_FAILED_MESSAGE = "Sign-in failed. Try again."
        const val CONNECTION_FAILED_MESSAGE = "Sign-in failed. Check your connection."
    }
}

/**
 * Also clears the password, so a forced sign-out leaves no typed password in the state.
 */
internal fun LoginUiState.forcedReauthentication(): LoginUiState = copy(
    isAuthenticated = false,
    isSubmitting = false,
    errorMessage = null,
    password = "",
)
