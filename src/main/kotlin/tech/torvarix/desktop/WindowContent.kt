/*
 * Composes the window body inside a light Material theme with Green as the primary color around
 * AppContent.app, and runs WindowFocusEffect each time visible changes.
 */
package tech.torvarix.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

internal class WindowContent(
    private val visible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        windowScope: FrameWindowScope
    ) {
        // The effect restarts whenever visibility changes and
        // brings the window to the front when it is shown.
        val focus: Boolean =
            visible.value
        val focusEffect: WindowFocusEffect =
            remember(windowScope) {
                WindowFocusEffect(
                    windowScope =
                        windowScope,
                    visible =
                        visible
                )
            }
        // Hiding the window also restarts the effect, but WindowFocusEffect then does nothing.
        LaunchedEffect(focus) {
            focusEffect()
        }
        MaterialTheme(
            colorScheme =
            lightColorScheme(
                primary = Green
            ),
            content =
            AppContent.app
        )
    }
}
