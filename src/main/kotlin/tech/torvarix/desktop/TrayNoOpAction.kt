/*
 * Does nothing when invoked and serves as the required handler for disabled tray items.
 */
package tech.torvarix.desktop

internal object TrayNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
