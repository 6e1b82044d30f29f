package tech.torvarix.ui

import androidx.compose.ui.graphics.Color

/**
 * Each tone pairs a strong foreground with its soft background fill; Working uses the warn
 * colours.
 */
enum class Tone(val fg: Color, val bg: Color) {
    Neutral(Qf.inkSoft, Qf.surface2),
    Ok(Qf.ok, Qf.okSoft),
    Working(Qf.warn, Qf.warnSoft),
    Bad(Qf.danger, Qf.dangerSoft),
    Info(Qf.info, Qf.infoSoft),
    Brand(Qf.brandStrong, Qf.brandSoft),
}
