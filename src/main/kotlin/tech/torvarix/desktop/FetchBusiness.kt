package tech.torvarix.desktop

import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi

/** Best-effort business profile; null on failure. */
internal suspend fun fetchBusiness(api: TorvarixApi): Business? =
    runCatching { api.business() }.getOrNull()
