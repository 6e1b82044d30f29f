package tech.torvarix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import tech.torvarix.core.pdf.Check
import tech.torvarix.core.pdf.DocKind
import tech.torvarix.core.pdf.Filing
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Inspected
import tech.torvarix.core.pdf.ItemLine
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.Role
import tech.torvarix.core.pdf.Word
import tech.torvarix.core.pdf.asNumber
import tech.torvarix.core.pdf.filingDecision
import tech.torvarix.core.pdf.hasTax
import tech.torvarix.core.pdf.identifierKey
import tech.torvarix.core.pdf.linesFrom
import tech.torvarix.core.pdf.verify

/**
 * A single document under review: its page image, what was read from it, and
 * the reviewer's corrections to the hits.
 */
class Doc(
    val inspected: Inspected,
    /** The rendered page image. */
    val image: ImageBitmap,
) {
    /**
     * Starts from the extracted hits; every edit below replaces the whole list so observers of
     * this state see the change.
     */
    var hits by mutableStateOf(inspected.extraction.hits)

    /** The recipe applied to this document, if any. */
    var appliedRecipe: Recipe? = null

    /** What the reviewer has confirmed this document is, by identifier.  */
    var docTypes by mutableStateOf(emptyMap<String, String>())

    /** The document's identifier, or null when none is set. */
    val identifier: String? get() = hits.firstOrNull { it.role == Role.DOC_IDENT }?.value?.trim()?.ifEmpty { null }

    /** The kind the reviewer confirmed for this document's identifier, if any. */
    val confirmedKind: DocKind? get() = identifier?.let { DocKind.of(docTypes[identifierKey(it)]) }

    /** The filing decision, recomputed from live hits and kind. */
    val filing: Filing get() = filingDecision(
        identifier = identifier,
        confirmed = confirmedKind,
        pageText = inspected.words.joinToString(" ") { word -> word.text },
        hasTax = hasTax(hits),
    )

    /* Recomputed from the current hits on every read rather than cached. */
    val lines: List<ItemLine> get() = linesFrom(inspected.grid, hits, inspected.extraction.lines)
    /**
     * Checks run against the same freshly derived lines, so they follow any edit to the hits.
     */
    val checks: List<Check> get() = verify(hits, lines)

    /** Words that run to the bottom edge of the page, with item lines but no
     *  total, suggest the page was cut off before the totals. */
    val looksCutOff: Boolean get() {
        val bottom = inspected.words.maxOfOrNull { it.y1 } ?: return false
        // A last word bottom within 20 units of the page height counts as reaching the edge; with
        // height 800, a word ending at 785 does.
        val reachesPageEdge = inspected.pageHeight - bottom < 20f
        return reachesPageEdge && lines.isNotEmpty() && hits.none { it.role == Role.GRAND_TOTAL || it.role == Role.LINES_TOTAL }
    }

    /* Move a hit onto another word; an identifier takes the word's whole row. */
    fun reanchor(h: Hit, w: Word) {
        val row = inspected.grid.rows.indexOfFirst { r -> r.words.any { it === w } }
        // An identifier moved onto a word in a grid row goes through assign, so it takes that
        // whole row rather than the single word.
        if (h.role == Role.DOC_IDENT && row >= 0) { assign(w, Role.DOC_IDENT); return }
        hits = hits.map { if (it === h) {
            // Keeps role and label but takes the new word's row, or the old row when the word is
            // in no row; the value is the word parsed as a number when it parses, else its raw
            // text.
            it.copy(it.role, if (row >= 0) row else it.rowIndex, it.label, w.text.asNumber() ?: w.text, listOf(w), false)
        } else it }
    }

    /** Give a word a role, replacing any hit that already used it. */
    fun assign(w: Word, role: Role) {
        val row = inspected.grid.rows.indexOfFirst { r -> r.words.any { it === w } }
        if (role == Role.DOC_IDENT && row >= 0) {
            val r = inspected.grid.rows[row]
            // The identifier takes the whole row, replacing any earlier
            // identifier and any hit on that row's words.
            hits = hits.filterNot { it.role == Role.DOC_IDENT || it.words.any { x -> r.words.any { y -> y === x } } } +
                Hit(role, row, role.label, r.text.trim(), r.words, false)
            return
        }
        // Matching is by reference (===), so a word already held by any hit loses that hit before
        // the new one is added; a word outside every grid row gets row 0.
        hits = hits.filterNot { it.words.any { x -> x === w } } + Hit(role, row.takeIf { it >= 0 } ?: 0, role.label, w.text.asNumber() ?: w.text, listOf(w), false)
    }

    fun unassign(w: Word) { hits = hits.filterNot { it.words.any { x -> x === w } } }

    fun setTyped(role: Role, value: String) {
        // A typed value replaces every hit of that role and has no words behind it, so it never
        // conflicts with word-based hits and sits on row 0.
        hits = hits.filterNot { it.role == role } + Hit(role, 0, role.label, value, emptyList(), false)
    }
}
