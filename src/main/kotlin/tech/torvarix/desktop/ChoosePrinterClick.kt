package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

/** Tapping a printer row makes it the chosen sink. */
internal class ChoosePrinterClick(
    private val printer: String,
    private val chosen: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The local state updates first so the radio reflects the tap even before Printing records
        // it.
        chosen.value = printer
        Printing.choose(printer)
    }
}
