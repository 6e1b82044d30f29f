/*
 * Returns quiet() of the held receiver, whose cast throws unless it is a non-null Watcher.
 */
package tech.torvarix.desktop

internal class RunQuiet(
    private val receiver: Any?,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as Watcher).quiet()
    }
}
