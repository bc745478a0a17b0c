/*
 * Shows an error as a full-width card with a danger-colored title, the message and one Secondary
 * button.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.privavio.designsystem.theme.KonnColors

@Composable
fun KonnErrorState(
    title: String,
    message: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    actionLabel: String = "Retry",
) {
    // fillMaxWidth is added after the caller's modifier, so the card is always full width.
    KonnCard(modifier = modifier.fillMaxWidth()) {
        Text(text = title, color = KonnColors.danger, style = MaterialTheme.typography.titleMedium)
        Text(text = message, color = KonnColors.text, style = MaterialTheme.typography.bodyMedium)
        // The button keeps its own width instead of filling the card. actionLabel defaults to
        // Retry.
        KonnButton(text = actionLabel, onClick = onAction, style = KonnButtonStyle.Secondary)
    }
}
