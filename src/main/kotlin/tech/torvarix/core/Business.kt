/*
 * Serializable business record: defaults make every field optional, and the JSON key tax_pin maps
 * to taxPin.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Business(
    val id: Long = 0,
    val name: String = "",
    @SerialName("tax_pin") val taxPin: String = "",
    val mode: String = "",
)
