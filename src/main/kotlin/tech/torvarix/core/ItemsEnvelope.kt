package tech.torvarix.core

import kotlinx.serialization.Serializable

/** The `{ "items": [...] }` envelope around a list of items. */
@Serializable
internal data class ItemsEnvelope(val items: List<Item> = emptyList())
