/*
 * Same mapping as WordText1: returns the word's text as is.
 */
package tech.torvarix.core.pdf

internal object WordText2 : (Word) -> CharSequence {
    override fun invoke(word: Word): CharSequence = word.text

}
