package tech.torvarix.desktop

import tech.torvarix.core.SqliteStore

// Appends one sale to the local queue and returns its id.
class QueueWriter(
    private val store: SqliteStore,
    private val tin: String,
    private val payload: String,
    private val total: String,
    private val offlineUrl: String,
) {
    /**
     * The sale's fields are fixed at construction, so every call enqueues the same values again.
     */
    fun write(): Long = store.enqueue(tin, payload, total, offlineUrl)
}
