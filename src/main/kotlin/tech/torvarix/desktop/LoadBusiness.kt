/*
 * Fetches the business on the IO dispatcher and returns null instead of throwing when the call
 * fails.
 */
package tech.torvarix.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi

suspend fun loadBusiness(api: TorvarixApi): Business? = withContext(Dispatchers.IO) { runCatching { api.business() }.getOrNull() }
