package tech.torvarix.desktop

import tech.torvarix.core.QueuedSale
import tech.torvarix.core.SqliteStore

/** Reads the local sale queue. */
class QueuedSalesFetcher(private val store: SqliteStore) {
    /**
     * This runs on the caller's thread, with no switch to the IO dispatcher.
     */
    fun fetch(): List<QueuedSale> = store.all()
}
