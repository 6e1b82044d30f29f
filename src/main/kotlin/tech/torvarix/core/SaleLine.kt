/*
 * Serializable sale line for JSON; every field has a default, so missing keys still decode.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaleLine(
    val id: Long = 0,
    val name: String = "",
    val quantity: String = "",
    @SerialName("unit_price") val unitPrice: String = "",
    @SerialName("line_total") val lineTotal: String = "",
)
