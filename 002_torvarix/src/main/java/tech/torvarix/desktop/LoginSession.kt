package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Session

/** Sign in with [email] / [password] against the API at [api]. */
private suspend fun loginSession(
    api: TorvarixApi,
    email: String,
    password: String,
): Session = api.login(email, password)
