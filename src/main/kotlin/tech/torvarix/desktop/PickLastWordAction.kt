package tech.torvarix.desktop

import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Word

// Picks the last word of the hit, if it has any.
internal class PickLastWordAction(
    private val hit: Hit,
    private val onPick: (Word) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the hit has no words, so onPick never receives null.
        hit.words.lastOrNull()?.let(onPick)
    }
}
