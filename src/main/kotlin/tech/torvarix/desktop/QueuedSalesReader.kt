package tech.torvarix.desktop

import tech.torvarix.core.QueuedSale
import tech.torvarix.core.SqliteStore

// Reads the local sale queue.
class QueuedSalesReader(private val store: SqliteStore) {
    /**
     * This runs on the caller's thread, with no switch to the IO dispatcher.
     */
    fun read(): List<QueuedSale> = store.all()
}
