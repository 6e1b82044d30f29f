package tech.torvarix.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RunQuiet(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    Watcher::class.java,
    "quiet",
    "quiet()Z",
    0,
), () -> Boolean {
    override fun invoke(): Boolean {
        // The receiver must be a Watcher; any other receiver fails with a cast exception.
        return (this.receiver as Watcher).quiet()
    }
}
