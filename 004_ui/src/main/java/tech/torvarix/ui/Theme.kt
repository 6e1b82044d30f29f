package tech.torvarix.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Every Qf colour reaches Material components only through this scheme.
 */
@Composable
fun QfTheme(content: @Composable () -> Unit) {
    // surfaceTint equals surface, so elevated surfaces get no coloured tint overlay.
    val scheme = lightColorScheme(
        // Action blue. onPrimary is white on this fill.
        primary = Qf.brand,
        onPrimary = Color.White,
        // Blue-tint surfaces for soft / selected cells.
        primaryContainer = Qf.brandSoft,
        onPrimaryContainer = Qf.brandStrong,
        secondary = Qf.inkSoft,
        onSecondary = Color.White,
        secondaryContainer = Qf.brandSoft,
        onSecondaryContainer = Qf.brandStrong,
        tertiary = Qf.info,
        onTertiary = Color.White,
        // Surfaces.
        background = Qf.canvas,
        onBackground = Qf.ink,
        surface = Qf.surface,
        onSurface = Qf.ink,
        surfaceVariant = Qf.surface2,
        onSurfaceVariant = Qf.inkSoft,
        surfaceTint = Qf.surface,
        error = Qf.danger,
        onError = Color.White,
        errorContainer = Qf.dangerSoft,
        onErrorContainer = Qf.danger,
        outline = Qf.lineStrong,
        outlineVariant = Qf.line,
    )

    // Material shapes that are not passed keep their library defaults, so extraLarge is not
    // Qf-styled.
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
