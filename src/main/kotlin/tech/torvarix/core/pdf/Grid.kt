package tech.torvarix.core.pdf

/**
 * Reconstructs table rows from word positions.
 *
 * A row is every word whose top edge lies within [rowTolerance] of the
 * first word of that row; words in a row are ordered left to right and
 * rows top to bottom.
 */
class Grid(
    words: List<Word>,
    rowTolerance: Float = 3f,
    healTolerance: Float = 1.5f,
) {
    /**
     * Grouping must come before healing, because healing looks at whole buckets and at the row
     * above each one.
     */
    val rows: List<Row> = heal(group(words, rowTolerance), healTolerance)

    private fun group(ws: List<Word>, tol: Float): List<MutableList<Word>> {
        val buckets = mutableListOf<MutableList<Word>>()
        for (w in ws.sortedWith(compareBy({ it.y0 }, { it.x0 }))) {
            // Each word is compared with a bucket's first word, not its last, so a row cannot
            // drift downward one word at a time.
            val hit = buckets.firstOrNull { kotlin.math.abs(it[0].y0 - w.y0) <= tol }
            if (hit != null) hit.add(w) else buckets.add(mutableListOf(w))
        }
        buckets.forEach { it.sortBy { w -> w.x0 } }
        // Buckets are already created in y0 order, so this sort keeps that order.
        return buckets.sortedBy { it[0].y0 }
    }

    /**
     * Rejoins split-off digits. A bucket holding a single all-digit word
     * whose right edge lines up (within [tol]) with the last number on the
     * row above is that number's missing tail: it is appended to that
     * number instead of forming a row of its own.
     */
    private fun heal(buckets: List<MutableList<Word>>, tol: Float): List<Row> {
        val kept = mutableListOf<MutableList<Word>>()
        for (b in buckets) {
            val lone = b.singleOrNull()
            val prev = kept.lastOrNull()
            // Only a single-word bucket is a candidate; a tail sharing its line with other words
            // stays a row of its own.
            if (lone != null && DIGITS.matches(lone.text) && prev != null) {
                val lastNum = prev.indexOfLast { it.text.asNumber() != null }
                // A right edge within tol (1.5 by default) of the number above counts as aligned,
                // so "1,2" above "50" becomes "1,250".
                if (lastNum >= 0 && kotlin.math.abs(prev[lastNum].x1 - lone.x1) <= tol) {
                    prev[lastNum] = prev[lastNum].copy(text = prev[lastNum].text + lone.text)
                    continue
                }
            }
            kept.add(b)
        }
        // Row indices are renumbered after merging, so they stay contiguous from 0.
        return kept.mapIndexed { i, ws -> Row(i, ws.first().y0, ws) }
    }

    /**
     * Uses a 2-unit vertical margin; the first row that matches wins when rows overlap.
     */
    fun rowAt(y: Float): Row? =
        rows.firstOrNull { r -> r.words.any { y >= it.y0 - 2 && y <= it.y1 + 2 } }

    fun wordAt(x: Float, y: Float): Word? =
        rows.flatMap { it.words }.firstOrNull { x >= it.x0 - 1 && x <= it.x1 + 1 && y >= it.y0 - 2 && y <= it.y1 + 2 }
}

private val NUMBER = Regex("""^-?[\d,]+(\.\d+)?$""")

internal val DIGITS = Regex("""^\d+$""")

fun String.asNumber(): String? {
    val t = trim().replace(",", "")
    // The pattern is tested on the text with commas kept, but the result has commas removed, so
    // "1,200.50" gives "1200.50".
    return if (t.isNotEmpty() && NUMBER.matches(trim())) t else null
}

/** The text form of a word or row: runs of white space folded to one space. */
fun String.asText(): String = replace(Regex("""\s+"""), " ")
