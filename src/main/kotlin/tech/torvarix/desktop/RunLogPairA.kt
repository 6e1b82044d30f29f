package tech.torvarix.desktop

internal object RunLogPairA : (String, String) -> Unit {
    override fun invoke(m: String, l: String) {
        // Forwards message and level unchanged to Watcher.log.
        Watcher.log(m, l)
    }
}
