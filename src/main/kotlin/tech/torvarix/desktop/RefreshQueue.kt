/*
 * Loads the store's queued sales on the IO dispatcher into observable Compose state.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.SqliteStore

suspend fun refreshQueue(store: SqliteStore, queue: MutableState<List<QueuedSale>>) {
    // The state is assigned back on the caller's context, after the read finishes.
    queue.value = withContext(Dispatchers.IO) { store.all() }
}
