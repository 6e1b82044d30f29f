package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Receipt of a sale; `signed` tells whether the sale has been signed.
 */
@Serializable
data class ReceiptView(
    val signed: Boolean = false,
    @SerialName("qr_target") val qrTarget: String = "",
    val sale: Sale,
)
