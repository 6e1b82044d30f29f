package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Me

/** Fetch the signed-in user's profile. */
private suspend fun fetchMe(api: TorvarixApi): Me = api.me()
