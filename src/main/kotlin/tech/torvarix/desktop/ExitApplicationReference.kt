/*
 * Wraps ApplicationScope.exitApplication in a plain function object for use as a click handler.
 */
package tech.torvarix.desktop

import androidx.compose.ui.window.ApplicationScope

internal class ExitApplicationReference(
    val receiver: ApplicationScope
) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
