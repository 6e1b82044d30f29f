/*
 * Brings the window to the front and requests focus only while visible is true, and is meant to be
 * called from a LaunchedEffect.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

internal class WindowFocusEffect(
    private val windowScope: FrameWindowScope,
    private val visible: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The state is read when the effect runs, not when it is created.
        if (visible.value) {
            windowScope.window
                .toFront()
            windowScope.window
                .requestFocus()
        }
    }
}
