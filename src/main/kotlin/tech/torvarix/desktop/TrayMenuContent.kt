/*
 * Builds the tray menu in a fixed order: an open item, a disabled watcher status line, a separator
 * and an exit item. Because watcherUp.value is read during composition, the status text is
 * recomposed whenever that state changes.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope

internal class TrayMenuContent(
    private val applicationScope: ApplicationScope,
    private val visible: MutableState<Boolean>,
    private val watcherUp: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        tray: MenuScope
    ) {
        val show: () -> Unit =
            remember {
                ShowWindowAction(
                    visible = visible
                )
            }
        tray.Item(
            text = "Open Rhino Torvarix",
            onClick = show
        )
        // Disabled status line showing whether the watcher is running.
        val status: String =
            if (watcherUp.value) {
                "Watcher: running"
            } else {
                "Watcher: NOT running"
            }
        tray.Item(
            text = status,
            enabled = false,
            onClick = TrayNoOpAction
        )
        tray.Separator()
        val exit: () -> Unit =
            remember(
                applicationScope
            ) {
                ExitApplicationReference(
                    receiver =
                        applicationScope
                )
            }
        tray.Item(
            text = "Exit",
            onClick = exit
        )
    }
}
