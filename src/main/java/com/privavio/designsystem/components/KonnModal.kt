/*
 * Wraps a Material3 AlertDialog with a danger-colored primary button and a plain secondary button.
 */
package com.privavio.designsystem.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.privavio.designsystem.theme.KonnColors

@Composable
fun KonnModal(
    title: String,
    body: String,
    primaryLabel: String,
    onPrimaryAction: () -> Unit,
    onDismiss: () -> Unit,
    secondaryLabel: String,
    onSecondaryAction: () -> Unit,
) {
    // onDismissRequest fires on a back press or a tap outside, and it is kept separate from
    // onSecondaryAction. None of the three callbacks hides the dialog; it stays up until the
    // caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onPrimaryAction) { Text(text = primaryLabel, color = KonnColors.danger) }
        },
        dismissButton = {
            TextButton(onClick = onSecondaryAction) { Text(text = secondaryLabel, color = KonnColors.text) }
        },
        title = { Text(text = title) },
        text = { Text(text = body) },
        containerColor = KonnColors.surface800,
        titleContentColor = KonnColors.text,
        textContentColor = KonnColors.textMuted,
    )
}
