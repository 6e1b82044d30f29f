package tech.torvarix.core

/**
 * The boot-restore path: refresh the access token from the stored session,
 * so a returning user is signed in without entering credentials again.
 */
suspend fun restoreSession(): TorvarixApi? {
  val session = SessionStore.load() ?: return null
  val api = TorvarixApi(session.baseUrl)
  // The refresh token must be set before renew, which throws a 401 ApiException when none is held.
  api.refreshToken = session.refreshToken
  api.actTenant = session.actTenant
  // A failed renew throws here rather than returning null; null means only no stored session.
  api.renew()
  return api
}
