/*
 * Fixed palette of Compose colors, created once in a singleton object and read directly by
 * callers.
 */
package com.privavio.designsystem.theme

import androidx.compose.ui.graphics.Color

object KonnColors {
    /**
     * Each value is 0xAARRGGBB, and the leading FF makes every palette color fully opaque.
     */
    val bg900 = Color(0xFF030B1A)
    val bg850 = Color(0xFF061329)
    val surface800 = Color(0xFF081A35)
    val surface750 = Color(0xFF0B2040)
    val border = Color(0xFF17385F)
    val primary = Color(0xFF168CFF)
    val primary2 = Color(0xFF00C8FF)
    val cyan = Color(0xFF00E4E8)
    val green = Color(0xFF20E67D)
    val purple = Color(0xFF9B4DFF)
    val danger = Color(0xFFFF4057)
    val warning = Color(0xFFFFB020)
    val text = Color(0xFFF6F8FF)
    val textMuted = Color(0xFF9BA8BD)
    val textDim = Color(0xFF6F7D92)
}
