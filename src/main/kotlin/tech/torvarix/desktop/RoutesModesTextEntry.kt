package tech.torvarix.desktop

/**
 * Renders an entry as key=value, putting ? in place of a value that is empty or only whitespace.
 */
internal object RoutesModesTextEntry : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence =
        entry.key + "=" + entry.value.ifBlank { "?" }
}
