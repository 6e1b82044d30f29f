package tech.torvarix.desktop

internal object RoutesModesTextEntry : (Map.Entry<String, String>) -> CharSequence {
    /**
     * A blank mode prints as "?", so "x" to " " renders "x=?".
     */
    override fun invoke(it: Map.Entry<String, String>): CharSequence =
        it.key + "=" + it.value.ifBlank { "?" }
}
