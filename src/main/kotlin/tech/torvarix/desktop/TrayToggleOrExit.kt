/*
 * Click handler that hides the window when trayIcon is non-null and otherwise exits the
 * application.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope

internal class TrayToggleOrExit(
    private val applicationScope: ApplicationScope,
    private val visible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val tray = trayIcon
        if (tray != null) {
            // This only hides the window, so the application keeps running.
            visible.value = false
        } else {
            applicationScope.exitApplication()
        }
    }
}
