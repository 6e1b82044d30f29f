package tech.torvarix.desktop

import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi

/** The current business, or null if fetching it fails. */
internal suspend fun fetchBusiness(api: TorvarixApi): Business? = runCatching { api.business() }.getOrNull()
