package tech.torvarix.core.pdf

import kotlin.text.Regex

/** A text anchor: the pattern that locates a role; [takeLast] selects the last match when several occur. */
data class Anchor(val role: Role, val pattern: Regex, val takeLast: Boolean = true)
