/*
 * Fetches items on the IO dispatcher; any failure yields an empty list rather than an exception.
 */
package tech.torvarix.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Item

suspend fun loadItems(api: TorvarixApi): List<Item> = withContext(Dispatchers.IO) { runCatching { api.items() }.getOrElse { emptyList() } }
