/*
 * Logs in with email and password; nothing here catches a failed login.
 */
package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Session

suspend fun loginSession(api: TorvarixApi, email: String, password: String): Session = api.login(email, password)
