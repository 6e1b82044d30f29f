package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One business (org) with the vault keys held for it. */
@Serializable
data class KeyBusiness(
    @SerialName("business_id") val businessId: Long = 0,
    val name: String = "",
    @SerialName("tax_pin") val taxPin: String = "",
    val mode: String = "",
    val keys: List<VaultKey>? = null,
)
