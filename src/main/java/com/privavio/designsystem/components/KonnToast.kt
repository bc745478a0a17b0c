/*
 * Draws a full-width message bar with a border in the status color and an optional button at the
 * end.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privavio.designsystem.theme.KonnColors
import com.privavio.designsystem.theme.KonnTheme
import com.privavio.domain.KonnSemanticStatus

/**
 * The action button shows only when both a label and onDismiss are given.
 */
@Composable
fun KonnToast(
    message: String,
    status: KonnSemanticStatus,
    actionLabel: String? = null,
    onDismiss: (() -> Unit)? = null,
) {
    // Only the border follows status; the background and text colors are the same for every
    // status.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = KonnTheme.radius.md,
        color = KonnColors.surface750,
        contentColor = KonnColors.text,
        border = BorderStroke(1.dp, status.color()),
    ) {
        Row(
            modifier = Modifier.padding(KonnTheme.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the message wrap within the space the button leaves, which keeps the
            // button at the end.
            Text(text = message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            if (actionLabel != null && onDismiss != null) {
                // The button runs onDismiss. The toast has no timer of its own, so hiding it is up
                // to the caller.
                TextButton(onClick = onDismiss) { Text(text = actionLabel, color = KonnColors.primary2) }
            }
        }
    }
}
