/*
 * Stores the tenant in the saved session on the IO dispatcher; with no saved session nothing is
 * written, and errors come back as a failed Result.
 */
package tech.torvarix.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.SessionStore

suspend fun saveActingTenant(tenant: Long?): Result<Unit?> = withContext(Dispatchers.IO) {
    runCatching { SessionStore.load()?.let { SessionStore.save(it.copy(actTenant = tenant)) } }
}
