package tech.torvarix.core.pdf

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A table header and the x at which its name column ends. */
@Serializable
data class TableRule(
    val header: String,                 // header text
    @SerialName("name_ends_at") val nameEndsAt: Float, // x the name column ends at
)
