package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A key entry in the vault, carrying only its masked form. */
@Serializable
data class VaultKey(
    val id: Long = 0,
    val mode: String = "",
    val masked: String = "",
    val state: String = "",
    @SerialName("in_use") val inUse: Boolean = false,
)
