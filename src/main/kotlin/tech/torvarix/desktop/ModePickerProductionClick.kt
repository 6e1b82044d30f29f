package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

/** Closes the mode picker and switches the till to production mode. */
internal class ModePickerProductionClick(
    private val pick: (TillMode) -> Unit,
    private val isOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The picker is closed before the mode switch runs, so it is already dismissed when pick
        // reacts.
        isOpen.value = false
        pick(TillMode.PRODUCTION)
    }
}
