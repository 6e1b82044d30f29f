package tech.torvarix.core.pdf

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A per-vendor parsing recipe: where to find the fields and line items, plus who approved it, when,
 * from which source file, and whether its checks passed.
 */
@Serializable
data class Recipe(
    val issuer: String,
    @SerialName("seller_pin") val sellerPin: String = "",
    @SerialName("software_line") val softwareLine: String = "",
    val fields: List<FieldRule> = emptyList(),
    val table: TableRule? = null,
    @SerialName("approved_by") val approvedBy: String = "",
    @SerialName("approved_at") val approvedAt: String = "",
    @SerialName("source_file") val sourceFile: String = "",
    @SerialName("checks_passed") val checksPassed: Boolean = false,
    @SerialName("filing_parts") val filingParts: List<String> = emptyList(),
    // Output-label key → DocKind name.
    @SerialName("doc_types") val docTypes: Map<String, String> = emptyMap(),
) {
    /** DocKind assigned to an output label, or null when the label is null or blank. */
    fun kindFor(identifier: String?): DocKind? {
        // Null, empty and whitespace-only labels all return null here before any map lookup.
        val label = identifier?.takeIf { it.isNotBlank() } ?: return null
        // The raw label is never looked up directly; docTypes keys must be stored in the same
        // identifierKey form, or lookups miss. A missing key passes null to DocKind.of.
        return DocKind.of(docTypes[identifierKey(label)])
    }
}
