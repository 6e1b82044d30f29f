package tech.torvarix.core

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The login / refresh answer: a short-lived access token and the refresh token that renews it. */
@Serializable
data class Session(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String = "",
)

/** What is kept between starts: the server, the refresh token, its expiry, who signed in, and the acting tenant. */
@Serializable
data class SavedSession(
    val baseUrl: String,
    val refreshToken: String,
    val expiresAt: Long?,
    val email: String,
    val actTenant: Long? = null,
)

/** The one saved session of this machine, in [AppHome]: shared by the window and the watcher. */
object SessionStore {
    /**
     * Unknown keys are ignored, so a file that carries extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * This is a getter, so the path is resolved through AppHome each time, and the first use
     * creates the directory.
     */
    private val file: File get() = AppHome.file("session.json")

    /** The saved session, or null when there is none or it cannot be read. */
    fun load(): SavedSession? = runCatching {
        if (file.isFile) json.decodeFromString(SavedSession.serializer(), file.readText()) else null
    }.getOrNull()

    /**
     * This overwrites the whole file. Unlike load, a write failure propagates to the caller.
     */
    fun save(s: SavedSession) = file.writeText(json.encodeToString(SavedSession.serializer(), s))

    fun clear() {
        // The result of delete is ignored, so clearing when no file exists is not an error.
        file.delete()
    }
}

/** What a sign-in loads: the api holding the session, the user, the business, its items and the clients. */
data class SignInResult(
    val api: TorvarixApi,
    val user: Me,
    val business: Business?,
    val stock: List<Item>,
    val clients: List<ClientRow>,
)
