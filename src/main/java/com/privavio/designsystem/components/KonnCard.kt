/*
 * Wraps a Material3 Card in the design system's large radius, surface800 container and 1dp border
 * color.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privavio.designsystem.theme.KonnColors
import com.privavio.designsystem.theme.KonnTheme

/**
 * A bordered surface whose content is laid out in a padded column.
 */
@Composable
fun KonnCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier,
        shape = KonnTheme.radius.lg,
        colors = CardDefaults.cardColors(
            containerColor = KonnColors.surface800,
            contentColor = KonnColors.text,
        ),
        border = BorderStroke(1.dp, KonnColors.border),
    ) {
        // content runs in ColumnScope, so callers can use weight and align. Children are spaced md
        // apart inside lg padding.
        Column(
            modifier = Modifier.padding(KonnTheme.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(KonnTheme.spacing.md),
            content = content,
        )
    }
}
