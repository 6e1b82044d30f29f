package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.SqliteStore

/** Re-reads the queue off the main thread into observable Compose state. */
suspend fun reloadQueue(store: SqliteStore, queue: MutableState<List<QueuedSale>>) {
    // Assigning a new list replaces the whole state value, so observers recompose once per reload
    // rather than per item.
    queue.value = withContext(Dispatchers.IO) { store.all() }
}
