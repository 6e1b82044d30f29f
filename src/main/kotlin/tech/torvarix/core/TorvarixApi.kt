/*
 * Wraps a Ktor HTTP client for the Torvarix server API, keeping the access and refresh tokens that
 * every authenticated call reads. Each public method builds one request, adds the bearer token and
 * any acting-tenant header through auth, and turns a non-success status into an ApiException
 * through raise. An HttpSend interceptor catches a 401 on any path except the login and refresh
 * endpoints, renews the token once under a mutex and replays the request. login, or setting
 * refreshToken, must come first, since calls made with no token are sent without an Authorization
 * header.
 */
package tech.torvarix.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class TorvarixApi(val baseUrl: String) {
    /**
     * Written by login and renew and read by auth and the interceptor, so a successful renewal
     * changes the header of every request built afterwards.
     */
    var token: String? = null
    /**
     * While this is null the interceptor never attempts renewal, and any 401 reaches the caller
     * unchanged.
     */
    var refreshToken: String? = null
    /**
     * Shared by response decoding and raise, so responses may carry fields the model classes lack
     * without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    // Auth calls get a bounded per-request timeout; data calls only the connect timeout.
    private val http = HttpClient {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) { connectTimeoutMillis = 15_000 }
        // Non-success statuses come back as ordinary responses, so the interceptor can inspect a
        // 401 and each method decides for itself when to call raise.
        expectSuccess = false
    }
    // Single-flight renewal: a burst of 401s triggers one refresh that the
    // waiters then share.
    private val renewing = Mutex()

    init {
        http.plugin(HttpSend).intercept { request ->
            val first = execute(request)
            val path = request.url.encodedPath
            // The auth endpoints are excluded because renew posts through this same client while
            // holding the non-reentrant mutex, so a 401 from refresh would otherwise wait on that
            // lock forever.
            val refreshable = first.response.status.value == 401
                    && refreshToken != null
                    && !path.endsWith("/v1/auth/refresh")
                    && !path.endsWith("/v1/auth/login")
            if (!refreshable) return@intercept first
            val staleHeader = request.headers[HttpHeaders.Authorization]
            val renewed = renewing.withLock {
                val current = token?.let { "Bearer $it" }
                // If the token no longer matches the header this request was sent with, another
                // coroutine has already renewed it. For example, three requests sent with token A
                // all get 401: the first renews to B, and the other two see "Bearer B" differ from
                // "Bearer A" and skip the refresh.
                if (current != null && current != staleHeader) {
                    true
                } else {
                    // A failed renewal is swallowed here, so the caller receives the original 401
                    // and raises from it.
                    runCatching { renew() }.isSuccess
                }
            }
            if (!renewed) return@intercept first
            // The request is replayed only once, so a second 401 is returned as it is.
            request.headers[HttpHeaders.Authorization] = "Bearer ${token}"
            execute(request)
        }
    }

    /**
     * Builds the message from the body: the joined "errors[].message" strings come first, then the
     * "detail" field, then a generic text. For example,
     * {"errors":[{"message":"a"},{"message":"b"}]} gives "a b", and an unparsable body with status
     * 500 gives "Request failed (500)".
     */
    private suspend fun raise(res: HttpResponse): Nothing {
        val body = runCatching { res.bodyAsText() }.getOrDefault("")
        val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
        // Each parse step is wrapped in runCatching, so a malformed or non-object body falls
        // through to the next choice instead of throwing.
        val fields = runCatching {
            (obj?.get("errors") as? JsonArray)
                ?.mapNotNull { ((it as? JsonObject)?.get("message") as? JsonPrimitive)?.content }
        }.getOrNull().orEmpty()
        val detail = fields.takeIf { it.isNotEmpty() }?.joinToString(" ")
            ?: (obj?.get("detail") as? JsonPrimitive)?.content
        throw ApiException(res.status.value, detail ?: "Request failed (${res.status.value})")
    }

    /**
     * This is the default tenant for auth. Methods with an actAs parameter can override it per
     * call, and null leaves the X-Act-Tenant header off.
     */
    var actTenant: Long? = null

    /**
     * The default actAs is read from actTenant on each call, not when the client is created.
     */
    private fun HttpRequestBuilder.auth(actAs: Long? = actTenant) {
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        actAs?.let { header("X-Act-Tenant", it.toString()) } // acting tenant
    }

    suspend fun login(email: String, password: String): Session {
        val res = http.post("$baseUrl/v1/auth/login") {
            // Auth calls get a bounded per-request timeout, while data calls rely on the client's
            // 15-second connect timeout alone.
            timeout {
                requestTimeoutMillis = 30_000
                socketTimeoutMillis = 30_000
            }
            contentType(ContentType.Application.Json)
            setBody(mapOf("email" to email, "password" to password))
        }
        if (!res.status.isSuccess()) raise(res)
        val s = res.body<Session>()
        token = s.accessToken
        // A response without a rotation token leaves the client unable to
        // renew — keep a previously established chain instead.
        if (s.refreshToken.isNotBlank()) refreshToken = s.refreshToken
        return s
    }

    /** Trade a stored refresh token for a fresh access token (then replay). */
    suspend fun renew(): Session {
        // The interceptor only calls this when refreshToken is set, so this error is reached only
        // through a direct call.
        val rt = refreshToken ?: throw ApiException(401, "No saved session — sign in on this machine first.")
        val res = http.post("$baseUrl/v1/auth/refresh") {
            timeout {
                requestTimeoutMillis = 20_000
                socketTimeoutMillis = 20_000
            }
            contentType(ContentType.Application.Json)
            setBody(mapOf("refresh_token" to rt))
        }
        if (!res.status.isSuccess()) raise(res)
        val s = res.body<Session>()
        token = s.accessToken
        // A rotated refresh token replaces the one just spent; a response without one keeps it.
        if (s.refreshToken.isNotBlank()) refreshToken = s.refreshToken
        return s
    }

    suspend fun clients(): List<ClientRow> {
        val res = http.get("$baseUrl/v1/admin/clients") {
            auth()
        }
        if (!res.status.isSuccess()) raise(res)
        // Unwraps the client rows from their ClientList wrapper.
        return res.body<ClientList>().clients
    }

    /** Register this device with the server. */
    suspend fun registerDevice(hello: Map<String, String>, actAs: Long? = actTenant) {
        val res = http.post("$baseUrl/v1/devices") {
            auth(actAs)
            contentType(ContentType.Application.Json)
            setBody(hello)
        }
        if (!res.status.isSuccess()) raise(res)
    }

    /** Upload a diagnostic log for a device. */
    suspend fun uploadDeviceLog(deviceId: String, kind: String, body: String, actAs: Long? = actTenant) {
        val res = http.post("$baseUrl/v1/devices/log") {
            auth(actAs)
            contentType(ContentType.Application.Json)
            setBody(mapOf("device_id" to deviceId, "kind" to kind, "body" to body))
        }
        if (!res.status.isSuccess()) raise(res)
    }

    // --- admin: activation keys ---
    suspend fun adminKeys(): List<KeyBusiness> {
        val res = http.get("$baseUrl/v1/admin/keys") {
            // The admin key calls pass null, so the acting-tenant header is never sent even while
            // actTenant is set.
            auth(actAs = null)
        }
        if (!res.status.isSuccess()) raise(res)
        // The body is decoded as a nullable list, so a JSON null gives an empty list.
        return res.body<List<KeyBusiness>?>() ?: emptyList()
    }

    suspend fun addKey(businessId: Long, mode: String, apiKey: String) {
        val res = http.post("$baseUrl/v1/admin/keys") {
            auth(actAs = null)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("business_id", JsonPrimitive(businessId))
                put("mode", JsonPrimitive(mode))
                put("api_key", JsonPrimitive(apiKey))
            })
        }
        if (!res.status.isSuccess()) raise(res)
    }

    suspend fun setBusinessMode(businessId: Long, mode: String) {
        val res = http.post("$baseUrl/v1/admin/business/$businessId/mode") {
            auth(actAs = null)
            contentType(ContentType.Application.Json)
            setBody(mapOf("mode" to mode))
        }
        if (!res.status.isSuccess()) raise(res)
    }

    suspend fun me(): Me {
        val res = http.get("$baseUrl/v1/me") {
            auth()
        }
        if (!res.status.isSuccess()) raise(res)
        return res.body()
    }

    suspend fun business(): Business {
        val res = http.get("$baseUrl/v1/torvarix-info") {
            auth()
        }
        if (!res.status.isSuccess()) raise(res)
        return res.body()
    }

    suspend fun items(): List<Item> {
        val res = http.get("$baseUrl/v1/items") {
            auth()
        }
        if (!res.status.isSuccess()) raise(res)
        // Unwraps the item list from its envelope object.
        return res.body<ItemsEnvelope>().items
    }

    suspend fun postSaleJson(payloadJson: String): Sale {
        val res = http.post("$baseUrl/v1/sales") {
            auth()
            contentType(ContentType.Application.Json)
            // The caller supplies JSON text that has already been encoded, not a model object.
            setBody(payloadJson)
        }
        if (!res.status.isSuccess()) raise(res)
        return res.body()
    }

    /** Fetch a single sale. */
    suspend fun sale(id: Long, actAs: Long? = actTenant): Sale {
        val res = http.get("$baseUrl/v1/sales/$id") {
            auth(actAs)
        }
        if (!res.status.isSuccess()) raise(res)
        return res.body()
    }

    /** Send a parsing recipe for [issuer] to the server. */
    suspend fun putRecipe(issuer: String, json: String) {
        val res = http.post("$baseUrl/v1/ingest/recipes") {
            auth()
            contentType(ContentType.Application.Json)
            // The recipe is sent as a string value inside the map, so the server receives the JSON
            // text as one string field rather than a nested object.
            setBody(mapOf("issuer" to issuer, "recipe" to json))
        }
        if (!res.status.isSuccess()) raise(res)
    }

    suspend fun uploadIngest(filename: String, pdf: ByteArray, deviceId: String, actAs: Long? = actTenant): IngestUpload {
        // Builds a multipart body with the PDF bytes under "document" and the device id as a plain
        // form field.
        val parts = formData {
            append("document", pdf, Headers.build {
                append(HttpHeaders.ContentType, "application/pdf")
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
            append("device_id", deviceId)
        }
        val res = http.submitFormWithBinaryData(url = "$baseUrl/v1/ingest", formData = parts) {
            auth(actAs)
        }
        if (!res.status.isSuccess()) raise(res)
        return res.body()
    }

    /** Confirm an ingested document. */
    suspend fun confirmIngest(docId: Long, actAs: Long? = actTenant, filingAmount: String? = null): IngestUpload {
        val res = http.post("$baseUrl/v1/ingest/$docId/confirm") {
            auth(actAs)
            contentType(ContentType.Application.Json)
            // Without an amount the body is an empty object.
            setBody(if (filingAmount != null) mapOf("filing_amount" to filingAmount) else emptyMap<String, String>())
        }
        if (!res.status.isSuccess()) raise(res)
        return res.body()
    }

    suspend fun receipt(id: Long): ReceiptView {
        // Uses the acting tenant from actTenant, because this method has no per-call override.
        val res = http.get("$baseUrl/v1/sales/$id/receipt") {
            auth()
        }
        if (!res.status.isSuccess()) raise(res)
        return res.body()
    }
}
