/*
 * Lays out one device as a full-width card row, with the name above the type on the left and the
 * status text on the right.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.privavio.designsystem.theme.KonnColors
import com.privavio.designsystem.theme.KonnTheme

/**
 * Tapping the card calls onRevoke; the status reads green while the device is online.
 */
@Composable
fun KonnDeviceCard(
    device: KonnDeviceUi,
    onRevoke: () -> Unit,
) {
    // clickable covers the whole card, so a tap anywhere on it, not only on the status, calls
    // onRevoke.
    KonnCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onRevoke)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(KonnTheme.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name column the width left over after the status text, which
            // keeps the status at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = device.name, color = KonnColors.text, style = MaterialTheme.typography.titleMedium)
                Text(text = device.type, color = KonnColors.textMuted, style = MaterialTheme.typography.bodyMedium)
            }
            // The status text is shown exactly as given; only its color depends on online.
            Text(
                text = device.status,
                color = if (device.online) KonnColors.green else KonnColors.textMuted,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
