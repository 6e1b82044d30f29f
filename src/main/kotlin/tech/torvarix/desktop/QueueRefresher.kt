package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.SqliteStore

// Reloads the local sale queue on the IO dispatcher and publishes it to the state.
class QueueRefresher(private val store: SqliteStore, private val queue: MutableState<List<QueuedSale>>) {
    suspend fun refresh() {
        // Only the store read runs on IO; the state is assigned after resuming on the caller's
        // context.
        queue.value = withContext(Dispatchers.IO) { store.all() }
    }
}
