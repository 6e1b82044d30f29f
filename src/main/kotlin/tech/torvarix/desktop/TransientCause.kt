/*
 * Returns the given throwable's direct cause, or null when it has none.
 */
package tech.torvarix.desktop

internal object TransientCause : (Throwable) -> Throwable? {
    override fun invoke(e: Throwable): Throwable? {
        return e.cause
    }
}
