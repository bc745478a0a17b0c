/*
 * Two predefined glow tokens, plus a font-family fallback string constant.
 */
package com.privavio.designsystem.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object KonnGlows {
    const val AndroidFontFallback: String = "Roboto, sans-serif"

    /**
     * Alpha byte 0x42 is 66/255, about .26, matching the rgba alpha in cssValue; Cyan's 0x2E gives
     * about .18.
     */
    val Primary = KonnGlowToken("0 0 24px rgba(22,140,255,.26)", Color(0x42168CFF), 24.dp)
    val Cyan = KonnGlowToken("0 0 22px rgba(0,228,232,.18)", Color(0x2E00E4E8), 22.dp)
}
