/*
 * Serializable record mapping tenant_id and tax_pin keys to properties; absent optional keys
 * decode as empty strings.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientRow(
    @SerialName("tenant_id") val tenantId: Long,
    val name: String,
    @SerialName("tax_pin") val taxPin: String = "",
    val mode: String = "",
)
