package tech.torvarix.core.pdf

/**
 * A single line item's components, reconstructed from word positions.
 */
data class ItemLine(
    val rowIndex: Int,
    val name: String,
    val qty: String,
    val rate: String,
    val amount: String,
    val words: List<Word>,
)
