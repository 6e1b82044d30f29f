package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

/** Tray "Open" and a click on the tray icon: shows the window again. */
internal class ShowWindowAction(
    private val visible: MutableState<Boolean>
) : () -> Unit {
    /**
     * It only ever sets true, so repeated clicks leave the window shown.
     */
    override fun invoke() {
        visible.value = true
    }
}
