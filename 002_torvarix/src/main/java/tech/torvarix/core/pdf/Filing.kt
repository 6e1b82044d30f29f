package tech.torvarix.core.pdf

/** Where a file ends up: filed, print only, or held. */
sealed class Filing {
    /** Filed as [kind]. */
    data class File(val kind: DocKind) : Filing()

    /** Only fit to print, with the reason. */
    data class PrintOnly(val kind: DocKind, val why: String) : Filing()

    /**
     * Held for the user.
     * @param stays whether the hold persists.
     */
    data class Hold(val why: String, val stays: Boolean) : Filing()
}
