package tech.torvarix.core.pdf

/** Everything the parser found. */
data class Extraction(
    val hits: List<Hit>,
    val lines: List<ItemLine>,
    val checks: List<Check>,
    /** The matched column-header row, if any. */
    val tableHeader: Row?,
    val columns: Columns?,
)
