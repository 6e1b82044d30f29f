package tech.torvarix.desktop

import tech.torvarix.core.SqliteStore

/** Adds a sale to the local queue and returns the store's result. */
suspend fun enqueueOffline(
    store: SqliteStore, tin: String, payload: String, total: String, offlineUrl: String,
): Long = store.enqueue(tin, payload, total, offlineUrl)
