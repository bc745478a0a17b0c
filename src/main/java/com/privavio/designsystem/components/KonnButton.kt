/*
 * Draws a Material3 button whose colors come from the chosen KonnButtonStyle, with one shared
 * disabled look and an optional loading mark before the label.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.privavio.designsystem.theme.KonnColors
import com.privavio.designsystem.theme.KonnTheme

/**
 * While loading, a small progress mark shows before the text; enabled alone decides whether it
 * can be tapped.
 */
@Composable
fun KonnButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: KonnButtonStyle = KonnButtonStyle.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // This when has no else, so adding a style won't compile until it gets a color pair here. Only
    // Ghost uses a transparent container and primary-colored text; the other styles use the text
    // color.
    val (container, content) = when (style) {
        KonnButtonStyle.Primary -> KonnColors.primary to KonnColors.text
        KonnButtonStyle.Secondary -> KonnColors.surface750 to KonnColors.text
        KonnButtonStyle.Danger -> KonnColors.danger to KonnColors.text
        KonnButtonStyle.Ghost -> Color.Transparent to KonnColors.primary
    }
    // The disabled colors are the same for every style, so a disabled Danger button looks the same
    // as a disabled Secondary one.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = KonnTheme.radius.md,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = KonnColors.surface750,
            disabledContentColor = KonnColors.textMuted,
        ),
    ) {
        // loading only changes what is drawn. A button that is loading but enabled still calls
        // onClick when tapped.
        if (loading) {
            // The mark is muted whatever the style's content color is.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = KonnColors.textMuted,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(KonnTheme.spacing.sm))
        }
        Text(text)
    }
}
