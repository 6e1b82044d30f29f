package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in account: id, email, roles and business. */
@Serializable
data class Me(
    val id: Long,
    val email: String,
    val roles: List<String> = emptyList(),
    @SerialName("business_id") val businessId: Long = 0L,
)
