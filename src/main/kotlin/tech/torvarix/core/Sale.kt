/*
 * Holds one sale as a serializable value, mapping snake_case wire keys onto properties through
 * @SerialName and decoding nested SaleLine entries with it.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, traderInvoiceNumber, status or totalAmount is missing; other absent keys
 * become null, an empty offlineUrl or empty lines.
 */
@Serializable
data class Sale(
    val id: Long,
    @SerialName("trader_invoice_number") val traderInvoiceNumber: String,
    val status: String,
    @SerialName("total_amount") val totalAmount: String,
    @SerialName("taxable_amount") val taxableAmount: String? = null,
    @SerialName("tax_amount") val taxAmount: String? = null,
    @SerialName("receipt_signature") val receiptSignature: String? = null,
    @SerialName("internal_data") val internalData: String? = null,
    @SerialName("torvarix_url") val torvarixUrl: String? = null,
    @SerialName("offline_url") val offlineUrl: String = "",
    @SerialName("invoice_number") val invoiceNumber: Long? = null,
    @SerialName("receipt_number") val receiptNumber: Long? = null,
    @SerialName("scu_id") val scuId: String? = null,
    val lines: List<SaleLine> = emptyList(),
)
