package tech.torvarix.core.pdf

internal object TrimmedRowText : (Row) -> CharSequence {
    /**
     * Trims only the row's ends; inner spacing is kept.
     */
    override fun invoke(it: Row): CharSequence = it.text.trim()

}
