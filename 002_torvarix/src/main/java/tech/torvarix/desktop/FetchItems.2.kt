package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Item

/**
 * A failed fetch shows an empty item list rather than an error.
 */
internal suspend fun fetchItems(api: TorvarixApi): List<Item> = runCatching { api.items() }.getOrDefault(emptyList())
