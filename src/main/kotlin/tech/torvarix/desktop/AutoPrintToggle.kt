package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

/** Flip auto-print immediately and pass the new setting to Printing. */
internal class AutoPrintToggle(
    private val autoPrint: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The switch's state changes at once, without waiting on Printing.
        autoPrint.value = it
        Printing.setAutoPrint(it)
    }
}
