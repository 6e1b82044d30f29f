/*
 * Maps a row to its text with leading and trailing whitespace trimmed.
 */
package tech.torvarix.core.pdf

internal object TrimmedRowText : (Row) -> CharSequence {
    override fun invoke(row: Row): CharSequence = row.text.trim()

}
