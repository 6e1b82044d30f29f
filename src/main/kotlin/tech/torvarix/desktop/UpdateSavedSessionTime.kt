package tech.torvarix.desktop

import tech.torvarix.core.SessionStore

/** Store a new expiry time in the saved session, if one exists. */
private suspend fun updateSavedSessionTime(timestamp: Long?): Result<Unit?> {
    return runCatching {
        // With no saved session nothing is written and the result holds null; load or save
        // failures become a failed Result.
        val previous = SessionStore.load()
        previous?.let { SessionStore.save(it.copy(expiresAt = timestamp)) }
    }
}
