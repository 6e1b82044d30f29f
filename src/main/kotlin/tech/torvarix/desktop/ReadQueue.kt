/*
 * Reads the store's queued sales through its suspending all call.
 */
package tech.torvarix.desktop

import tech.torvarix.core.QueuedSale
import tech.torvarix.core.SqliteStore

suspend fun readQueue(store: SqliteStore): List<QueuedSale> = store.all()
