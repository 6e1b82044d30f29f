package tech.torvarix.desktop

import tech.torvarix.core.QueuedSale
import tech.torvarix.core.SqliteStore

/** Read all queued sales from the local store. */
private suspend fun loadQueuedSales(store: SqliteStore): List<QueuedSale> = store.all()
