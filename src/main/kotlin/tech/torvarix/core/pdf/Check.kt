package tech.torvarix.core.pdf

/** One verification result: the expected and found values and whether the check holds. */
data class Check(val name: String, val expected: String, val found: String, val holds: Boolean)
