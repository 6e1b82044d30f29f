/*
 * Serializable sale line input; all fields lack defaults, so decoding fails on any missing key.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaleLineIn(
    @SerialName("item_id") val itemId: Long,
    val quantity: String,
    @SerialName("unit_price") val unitPrice: String,
)
