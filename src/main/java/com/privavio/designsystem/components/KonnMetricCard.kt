/*
 * Shows a label, a value and an accent-colored detail in a card, with a sparkline when samples are
 * given.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.privavio.designsystem.theme.KonnColors

/**
 * The line spans the card width and is scaled between the smallest and largest sample; a single
 * sample draws a flat line.
 */
@Composable
fun KonnMetricCard(
    label: String,
    value: String,
    detail: String,
    accent: Color,
    modifier: Modifier = Modifier,
    samples: List<Float> = emptyList(),
) {
    KonnCard(modifier = modifier) {
        Text(text = label, color = KonnColors.textMuted, style = MaterialTheme.typography.labelSmall)
        Text(text = value, color = KonnColors.text, style = MaterialTheme.typography.titleLarge)
        Text(text = detail, color = accent, style = MaterialTheme.typography.bodyMedium)
        // With no samples no canvas is added, so the card is shorter.
        if (samples.isNotEmpty()) {
            // Doubling a single sample gives two points, so stepX below divides the width by one,
            // not by zero.
            val points = if (samples.size == 1) samples + samples else samples
            Canvas(modifier = Modifier.fillMaxWidth().height(32.dp)) {
                val min = points.min()
                // When all samples are equal the range is zero, so 1 is used instead and the line
                // lies on the bottom edge. Example: for samples 2, 4, 8, min is 2 and range is 6,
                // so the 4 is drawn a third of the height up from the bottom.
                val range = (points.max() - min).takeIf { it > 0f } ?: 1f
                val stepX = size.width / (points.size - 1)
                // The y value is flipped because canvas y grows downward; without the flip, larger
                // samples would be drawn lower.
                val offsets = points.mapIndexed { index, sample ->
                    Offset(index * stepX, size.height - (sample - min) / range * size.height)
                }
                offsets.zipWithNext { from, to -> drawLine(accent, from, to, strokeWidth = 2.dp.toPx()) }
            }
        }
    }
}
