package com.privavio.designsystem.theme

import androidx.compose.ui.graphics.Color

object KonnColors {
    /**
     * ARGB hex values; the leading FF makes every color fully opaque, unlike the glow colors.
     */
    val Bg900 = Color(0xFF030B1A)
    val Bg850 = Color(0xFF061329)
    val Surface800 = Color(0xFF081A35)
    val Surface750 = Color(0xFF0B2040)
    val Border = Color(0xFF17385F)
    val Primary = Color(0xFF168CFF)
    val Primary2 = Color(0xFF00C8FF)
    val Cyan = Color(0xFF00E4E8)
    val Green = Color(0xFF20E67D)
    val Purple = Color(0xFF9B4DFF)
    val Danger = Color(0xFFFF4057)
    val Warning = Color(0xFFFFB020)
    val Text = Color(0xFFF6F8FF)
    val TextMuted = Color(0xFF9BA8BD)
    val TextDim = Color(0xFF6F7D92)
}
