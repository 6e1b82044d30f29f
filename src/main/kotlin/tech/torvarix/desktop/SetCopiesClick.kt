package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

/** Choose the number of copies and pass it to Printing. */
internal class SetCopiesClick(
    private val n: Int,
    private val copies: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // n is stored exactly as given; this listener does no range check on the copy count.
        copies.value = n
        Printing.setCopies(n)
    }
}
