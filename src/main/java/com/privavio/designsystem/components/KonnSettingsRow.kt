/*
 * A tappable full-width row with a title above a muted subtitle.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.privavio.designsystem.theme.KonnColors
import com.privavio.designsystem.theme.KonnTheme

@Composable
fun KonnSettingsRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the tap area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = KonnTheme.spacing.sm),
    ) {
        Text(text = title, color = KonnColors.text, style = MaterialTheme.typography.bodyLarge)
        // The subtitle is always drawn; this row has no variant without it.
        Text(text = subtitle, color = KonnColors.textMuted, style = MaterialTheme.typography.bodyMedium)
    }
}
