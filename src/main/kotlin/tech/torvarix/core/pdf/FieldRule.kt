package tech.torvarix.core.pdf

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A rule for picking one field's value out of a document. */
@Serializable
data class FieldRule(
    val role: String,
    val anchor: String = "",
    /** Whether the last match is used rather than the first. */
    @SerialName("take_last") val takeLast: Boolean = true,
    val typed: String? = null,
)
