/*
 * Fetches the current user on the IO dispatcher, turning any failure into null.
 */
package tech.torvarix.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Me

suspend fun loadMe(api: TorvarixApi): Me? = withContext(Dispatchers.IO) { runCatching { api.me() }.getOrNull() }
