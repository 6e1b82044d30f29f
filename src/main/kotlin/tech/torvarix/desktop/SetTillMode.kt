/*
 * Registers the device under a till mode, running the best-effort registration on the IO
 * dispatcher.
 */
package tech.torvarix.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.TorvarixApi

internal suspend fun setTillMode(api: TorvarixApi, device: String, mode: TillMode) {
    withContext(Dispatchers.IO) { registerTill(api, device, mode) }
}
