package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.SqliteStore

/** Reload the local sale queue and publish it to the mutable state. */
class QueueReloader(
    private val store: SqliteStore,
    private val queue: MutableState<List<QueuedSale>>,
) {
    suspend fun reload() {
        // Only the store read runs on IO; the state is assigned after resuming on the caller's
        // context.
        queue.value = withContext(Dispatchers.IO) { store.all() }
    }
}
