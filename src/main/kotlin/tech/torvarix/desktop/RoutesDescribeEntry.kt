package tech.torvarix.desktop

/**
 * Renders an entry as its key plus " (as tenant t)" when the value is non-null, else plus "
 * (own)".
 */
internal object RoutesDescribeEntry : (Map.Entry<String, Long?>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Long?>): CharSequence {
        return entry.key + (entry.value?.let { t -> " (as tenant $t)" } ?: " (own)")
    }
}
