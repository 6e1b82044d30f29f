package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Me

/**
 * Fetch the signed-in user's profile.
 * Any failure from the call, including network errors, yields null instead of propagating.
 */
internal suspend fun fetchMe(api: TorvarixApi): Me? = runCatching { api.me() }.getOrNull()
