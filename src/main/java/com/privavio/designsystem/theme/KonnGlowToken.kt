/*
 * Pairs a CSS shadow string with its matching Compose color and blur radius.
 */
package com.privavio.designsystem.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class KonnGlowToken(
    val cssValue: String,
    val color: Color,
    val blurRadius: Dp,
)
