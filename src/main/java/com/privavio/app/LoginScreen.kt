/*
 * Renders an email-and-password sign-in form whose every visible value comes from the view model's
 * state and whose every user action goes back to it. Text edits flow to setEmail and setPassword,
 * the button calls submit, and the state that comes back decides the field contents, the disabled
 * state, the button label and any error text. When the state reports authentication, the screen
 * hands control to the caller through onAuthenticated. The private helper supplies the shared
 * colour scheme for both text fields.
 */
package com.privavio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privavio.designsystem.components.KonnButton
import com.privavio.designsystem.components.KonnButtonStyle
import com.privavio.designsystem.components.KonnCard
import com.privavio.designsystem.theme.KonnColors
import com.privavio.designsystem.theme.KonnTheme

/** Email + password sign-in form. */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onAuthenticated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each new state emitted by the view model recomposes the screen, and collection pauses while
    // the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keying the effect on the flag means the check runs when the composable first enters
    // composition and again each time the flag changes. It does not run on every recomposition. If
    // the screen re-enters composition while the flag is already true, onAuthenticated is called
    // again.
    LaunchedEffect(state.isAuthenticated) {
        if (state.isAuthenticated) onAuthenticated()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(KonnTheme.spacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        KonnCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(KonnTheme.spacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(KonnTheme.spacing.sm),
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_launcher_foreground),
                        contentDescription = "PrivaVio K logo",
                        modifier = Modifier.size(40.dp),
                    )
                    Text(
                        text = "onnOne",
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(KonnTheme.spacing.xs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(text = "Sign in", style = MaterialTheme.typography.displaySmall)
                    Text(
                        text = "Connect to your PrivaVio account to enroll this device.",
                        color = KonnColors.textMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // The field always shows state.email, so typed text appears only once the view
                // model updates state. It is disabled during submission so the value can't change
                // while a request is in flight.
                OutlinedTextField(
                    value = state.email,
                    onValueChange = viewModel::setEmail,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    singleLine = true,
                    enabled = !state.isSubmitting,
                    colors = konnTextFieldColors(),
                )
                // The visual transformation only masks what is drawn. state.password still holds
                // the plain text that submit will use.
                OutlinedTextField(
                    value = state.password,
                    onValueChange = viewModel::setPassword,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    singleLine = true,
                    enabled = !state.isSubmitting,
                    visualTransformation = PasswordVisualTransformation(),
                    colors = konnTextFieldColors(),
                )

                // The error line takes up layout space only when errorMessage is non-null.
                state.errorMessage?.let {
                    Text(
                        text = it,
                        color = KonnColors.danger,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The button is enabled only when nothing is submitting and both fields contain
                // non-whitespace text. For example, email "a@b" with password "   " leaves it
                // disabled. While isSubmitting is true, the label switches and the loading
                // indicator is requested.
                KonnButton(
                    text = if (state.isSubmitting) "Signing in…" else "Sign in",
                    onClick = viewModel::submit,
                    style = KonnButtonStyle.Primary,
                    enabled = !state.isSubmitting &&
                        state.email.isNotBlank() &&
                        state.password.isNotBlank(),
                    loading = state.isSubmitting,
                    modifier = Modifier.fillMaxWidth(),
                )

                Text(
                    text = "Your private key never leaves this device.",
                    color = KonnColors.textDim,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * This is a composable because OutlinedTextFieldDefaults.colors must be called during composition.
 * Sharing it keeps the border, label, text and cursor colours identical across both fields.
 */
@Composable
private fun konnTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = KonnColors.primary,
    unfocusedBorderColor = KonnColors.border,
    focusedTextColor = KonnColors.text,
    unfocusedTextColor = KonnColors.text,
    focusedLabelColor = KonnColors.primary,
    unfocusedLabelColor = KonnColors.textMuted,
    cursorColor = KonnColors.primary,
)
