package tech.torvarix.desktop

import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi

/**
 * Any failure from the business call, network or parsing, yields null instead of throwing.
 */
suspend fun fetchBusiness(api: TorvarixApi): Business? = runCatching { api.business() }.getOrNull()
