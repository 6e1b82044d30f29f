/*
 * Pairs a foreground color with a soft background color for each status style.
 */
package tech.torvarix.ui

import androidx.compose.ui.graphics.Color

enum class Tone(val fg: Color, val bg: Color) {
    Neutral(Qf.InkSoft, Qf.Surface2),
    Ok(Qf.Ok, Qf.OkSoft),
    /**
     * Working takes the warning colors rather than a color of its own.
     */
    Working(Qf.Warn, Qf.WarnSoft),
    Bad(Qf.Danger, Qf.DangerSoft),
    Info(Qf.Info, Qf.InfoSoft),
    Brand(Qf.BrandStrong, Qf.BrandSoft),
}
