package tech.torvarix.core.pdf

internal object WordText1 : (Word) -> CharSequence {
    /**
     * Returns the word's text unchanged, for joining words.
     */
    override fun invoke(it: Word): CharSequence = it.text

}
