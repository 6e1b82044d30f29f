package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Item

/** Load the item catalogue; an empty list on any failure. */
internal suspend fun fetchItems(api: TorvarixApi): List<Item> =
    runCatching { api.items() }.getOrElse { emptyList() }
