/*
 * Holds one incoming sale for kotlinx.serialization, mapping snake_case keys to properties; absent
 * customer fields decode as null.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input missing lines, or any non-null field, fails to decode.
 */
@Serializable
data class SaleIn(
    @SerialName("trader_invoice_number") val traderInvoiceNumber: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("sale_date") val saleDate: String,
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("customer_tin") val customerTin: String? = null,
    val lines: List<SaleLineIn>,
)
