/*
 * Forwards a message and its level to Watcher.log, as a (String, String) -> Unit function.
 */
package tech.torvarix.desktop

internal object RunLogPairA : (String, String) -> Unit {
    override fun invoke(message: String, level: String) {
        Watcher.log(message, level)
    }
}
