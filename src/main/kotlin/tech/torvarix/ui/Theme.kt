/*
 * Wraps content in a Material 3 theme built from the Qf palette. It uses a light color scheme that
 * pairs each fill with the color drawn on top of it, and corner shapes taken from QfShapes.
 */
package tech.torvarix.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun QfTheme(content: @Composable () -> Unit) {
    // lightColorScheme fills any role not named here, such as the inverse surfaces, with
    // Material's default light values.
    val scheme = lightColorScheme(
        // Action blue. onPrimary is white on this fill.
        primary = Qf.Brand,
        onPrimary = Color.White,
        // Blue-tint surfaces for soft / selected cells.
        primaryContainer = Qf.BrandSoft,
        onPrimaryContainer = Qf.BrandStrong,
        secondary = Qf.InkSoft,
        onSecondary = Color.White,
        secondaryContainer = Qf.BrandSoft,
        onSecondaryContainer = Qf.BrandStrong,
        tertiary = Qf.Info,
        onTertiary = Color.White,
        // Surfaces.
        background = Qf.Canvas,
        onBackground = Qf.Ink,
        surface = Qf.Surface,
        onSurface = Qf.Ink,
        surfaceVariant = Qf.Surface2,
        onSurfaceVariant = Qf.InkSoft,
        surfaceTint = Qf.Surface,
        error = Qf.Danger,
        onError = Color.White,
        errorContainer = Qf.DangerSoft,
        onErrorContainer = Qf.Danger,
        outline = Qf.LineStrong,
        outlineVariant = Qf.Line,
    )

    // Only four shape slots are set, so extraLarge keeps Material's default. extraSmall and small
    // share the 8 dp control radius.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            extraSmall = QfShapes.control,
            small = QfShapes.control,
            medium = QfShapes.card,
            large = QfShapes.large,
        ),
        content = content,
    )
}
