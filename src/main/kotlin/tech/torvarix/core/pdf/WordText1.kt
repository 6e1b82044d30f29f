/*
 * Function object mapping a word to its text, returned without trimming.
 */
package tech.torvarix.core.pdf

internal object WordText1 : (Word) -> CharSequence {
    override fun invoke(word: Word): CharSequence = word.text

}
