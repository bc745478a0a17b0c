package com.privavio.designsystem.theme

import androidx.compose.runtime.Composable

object KonnTheme {
    /**
     * Reads composition locals, so callable only from composable code.
     */
    val spacing: KonnSpacing
        @Composable get() = LocalKonnSpacing.current

    val radius: KonnRadius
        @Composable get() = LocalKonnRadius.current
}
