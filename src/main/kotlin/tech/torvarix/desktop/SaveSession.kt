/*
 * Saves the session's refresh token, the email and the base URL currently in the state, wrapping
 * any failure in a Result rather than throwing.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import tech.torvarix.core.SavedSession
import tech.torvarix.core.Session
import tech.torvarix.core.SessionStore

private suspend fun saveSession(session: Session, email: String, baseUrlState: MutableState<String>): Result<Unit> {
    return runCatching {
        // The expiry is always saved as null here, and the base URL is whatever the state holds at
        // the moment of the call.
        SessionStore.save(
            SavedSession(
                baseUrl = baseUrlState.value,
                refreshToken = session.refreshToken,
                expiresAt = null,
                email = email,
            ),
        )
    }
}
