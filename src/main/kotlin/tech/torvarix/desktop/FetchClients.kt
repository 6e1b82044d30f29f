package tech.torvarix.desktop

import tech.torvarix.core.ClientRow
import tech.torvarix.core.TorvarixApi

/** Load the client register; an empty list on any failure. */
internal suspend fun fetchClients(api: TorvarixApi): List<ClientRow> =
    runCatching { api.clients() }.getOrElse { emptyList() }
