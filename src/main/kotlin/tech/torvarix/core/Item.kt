package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A catalogue item. Names the wire fields explicitly. */
@Serializable
data class Item(
    val id: Long,
    val name: String,
    @SerialName("unit_price") val unitPrice: String,
    @SerialName("tax_type_code") val taxTypeCode: String = "",
    val sellable: Boolean = false,
    val status: String = "",
)
