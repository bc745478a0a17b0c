/*
 * Builds the app's Compose theme from a dark Material 3 color scheme, five sans-serif text styles
 * and five rounded corner shapes, plus spacing and radius values passed down through composition
 * locals. PrivaVioTheme first provides new KonnSpacing and KonnRadius instances and then wraps its
 * content in MaterialTheme. KonnTheme's getters read those locals, so composables under
 * PrivaVioTheme get the provided values.
 */
package com.privavio.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object KonnTheme {
    /**
     * Reads the local at each access, so the value comes from the nearest enclosing provider.
     */
    val spacing: KonnSpacing
        @Composable get() = LocalKonnSpacing.current

    val radius: KonnRadius
        @Composable get() = LocalKonnRadius.current
}

/**
 * Static locals: providing a new value recomposes the whole provided subtree, not only readers.
 * These defaults apply when read outside PrivaVioTheme.
 */
val LocalKonnSpacing = staticCompositionLocalOf { KonnSpacing() }
val LocalKonnRadius = staticCompositionLocalOf { KonnRadius() }

/**
 * Roles not listed keep darkColorScheme defaults; primary, secondary, tertiary and error fills all
 * put bg900 content on top.
 */
private val KonnColorScheme = darkColorScheme(
    primary = KonnColors.primary,
    onPrimary = KonnColors.bg900,
    secondary = KonnColors.primary2,
    onSecondary = KonnColors.bg900,
    tertiary = KonnColors.cyan,
    onTertiary = KonnColors.bg900,
    background = KonnColors.bg900,
    onBackground = KonnColors.text,
    surface = KonnColors.surface800,
    onSurface = KonnColors.text,
    surfaceVariant = KonnColors.surface750,
    onSurfaceVariant = KonnColors.textMuted,
    error = KonnColors.danger,
    onError = KonnColors.bg900,
    outline = KonnColors.border
)

/**
 * Only size and family are set; the other Typography styles and fields keep Material 3 defaults.
 */
private val KonnTypography = Typography(
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontFamily = FontFamily.SansSerif
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontFamily = FontFamily.SansSerif
    ),
    headlineSmall = TextStyle(
        fontSize = 24.sp,
        fontFamily = FontFamily.SansSerif
    ),
    displaySmall = TextStyle(
        fontSize = 32.sp,
        fontFamily = FontFamily.SansSerif
    ),
    labelSmall = TextStyle(
        fontSize = 12.sp,
        fontFamily = FontFamily.SansSerif
    )
)

/**
 * Corner radii rise from 6 to 24 dp across the five sizes.
 */
private val KonnShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

@Composable
fun PrivaVioTheme(content: @Composable () -> Unit) {
    // Both locals are provided outside MaterialTheme, so the content can read the Konn values and
    // the Material values alike.
    CompositionLocalProvider(
        LocalKonnSpacing provides KonnSpacing(),
        LocalKonnRadius provides KonnRadius()
    ) {
        MaterialTheme(
            colorScheme = KonnColorScheme,
            typography = KonnTypography,
            shapes = KonnShapes,
            content = content
        )
    }
}
