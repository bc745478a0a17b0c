/*
 * A row with a title and description on the left and a switch on the right.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.privavio.designsystem.theme.KonnColors
import com.privavio.designsystem.theme.KonnTheme

@Composable
fun KonnToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(KonnTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the width left over after the switch.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = KonnColors.text, style = MaterialTheme.typography.bodyLarge)
            Text(text = description, color = KonnColors.textMuted, style = MaterialTheme.typography.bodyMedium)
        }
        // The switch shows the checked value passed in and flips only when the caller updates
        // checked from onCheckedChange. enabled affects only the switch, not the text colors.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = KonnColors.primary),
        )
    }
}
