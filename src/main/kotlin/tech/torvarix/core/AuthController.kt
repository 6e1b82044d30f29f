package tech.torvarix.core

/**
 * The sign-in flow: login, then `registerDevice` (non-fatal, failures are
 * ignored), then persisting the refresh-token session and loading the user,
 * business, items and clients.
 */
class AuthController(
  private val hello: () -> Map<String, String>
) {

  suspend fun signIn(baseUrl: String, email: String, password: String): SignInResult {
    val api = TorvarixApi(baseUrl)
    val session = api.login(email, password)
    // Device registration failures are swallowed so sign-in still completes.
    runCatching { api.registerDevice(hello()) }

    // Persist the session; only the refresh token is stored.
    SessionStore.save(SavedSession(baseUrl, session.refreshToken, null, email))

    // Only the user fetch may fail the sign-in; business becomes null and items or clients become
    // empty lists on error.
    val user = api.me()
    val business = runCatching { api.business() }.getOrNull()
    val stock = runCatching { api.items() }.getOrElse { emptyList() }
    val clients = runCatching { api.clients() }.getOrElse { emptyList() }
    return SignInResult(api, user, business, stock, clients)
  }
}
