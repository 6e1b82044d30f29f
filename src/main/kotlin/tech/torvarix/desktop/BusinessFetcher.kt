package tech.torvarix.desktop

import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi

// Loads the business profile. Best-effort: on any failure it yields null.
class BusinessFetcher(private val api: TorvarixApi) {
    /**
     * runCatching also catches cancellation exceptions, so a cancelled request returns null too.
     */
    suspend fun fetch(): Business? = runCatching { api.business() }.getOrNull()
}
