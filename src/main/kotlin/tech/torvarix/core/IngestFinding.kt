/*
 * Serializable finding whose fields all default to empty strings when keys are absent.
 */
package tech.torvarix.core

import kotlinx.serialization.Serializable

@Serializable data class IngestFinding(
    val severity: String = "",
    val code: String = "",
    val message: String = "",
)
