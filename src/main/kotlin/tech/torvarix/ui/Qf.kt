/*
 * Holds a fixed colour palette as read-only Compose `Color` properties on a singleton object,
 * grouped into brand, sidebar, surface, ink, line and status tones. Each literal is ARGB with
 * alpha 0xFF, so every colour is fully opaque.
 */
package tech.torvarix.ui

import androidx.compose.ui.graphics.Color

/**
 * Design tokens: the fixed colour palette shared by the UI.
 */
object Qf {
    // ---- Brand / accent ----
    val Brand = Color(0xFF3E32C4)
    val BrandStrong = Color(0xFF2E2499)
    val BrandSoft = Color(0xFFECEAF9)
    val Accent = Color(0xFFDD3D3A)

    // ---- Sidebar (dark) ----
    val Nav = Color(0xFF16133D)
    val NavRaised = Color(0xFF221E52)
    val NavInk = Color(0xFFB9B6DE)
    val NavAccent = Color(0xFFADA8FF)

    // ---- Surfaces (light) ----
    val Canvas = Color(0xFFF5F5FA)
    /**
     * All four channels are FF, so Surface is opaque white.
     */
    val Surface = Color(0xFFFFFFFF)
    val Surface2 = Color(0xFFEFEFF6)

    // ---- Ink ----
    val Ink = Color(0xFF1A1A2E)
    val InkSoft = Color(0xFF4C4C5C)
    val InkFaint = Color(0xFF6C6C7E)

    // ---- Lines ----
    val Line = Color(0xFFE3E3EE)
    val LineStrong = Color(0xFFCBCBDB)

    // ---- Status ----
    val Ok = Color(0xFF12804D);     val OkSoft = Color(0xFFE5F1EB)
    /**
     * Each status tone sits beside its Soft companion, with the two declarations on one line
     * separated by a semicolon.
     */
    val Warn = Color(0xFFA85C06);   val WarnSoft = Color(0xFFF5EBE1)
    val Danger = Color(0xFFC2362B); val DangerSoft = Color(0xFFF9EBEA)
    val Info = Color(0xFF1F63C6);   val InfoSoft = Color(0xFFE9EFF9)
}
