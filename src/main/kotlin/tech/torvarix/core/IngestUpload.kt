package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Ingest dashboard's in-progress upload: its [status], source [filename], the linked
 * sale if any, and the [findings] reported for it.
 */
@Serializable
data class IngestUpload(
    val id: Long = 0,
    val status: String = "",
    val filename: String = "",
    @SerialName("sale_id") val saleId: Long? = null,
    val findings: List<IngestFinding> = emptyList(),
)
