package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

/** Flip auto-print immediately and pass the new setting to Printing. */
internal class AutoPrintToggle(
    private val autoPrint: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // The switch's state changes at once, without waiting on Printing.
        autoPrint.value = on
        Printing.setAutoPrint(on)
    }
}
