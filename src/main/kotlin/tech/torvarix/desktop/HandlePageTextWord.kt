/*
 * Returns a Word's text, as a reusable (Word) -> CharSequence function object.
 */
package tech.torvarix.desktop

import tech.torvarix.core.pdf.Word

internal object HandlePageTextWord : (Word) -> CharSequence {
    override fun invoke(it: Word): CharSequence {
        return it.text
    }
}
