/*
 * Wraps one shared Ktor CIO client for the app's remote calls: update and resource checks,
 * download-URL lookups, resumable file downloads, polling for current data with re-sign-in, and
 * fetching the device config. Most request methods build an HttpStatement from an
 * HttpRequestBuilder against the shared client and decode the JSON body into a serialization
 * class. The update, resource and download-URL lookups catch every non-cancellation error and
 * return a fallback object. The current-data, sign-in and config calls let errors reach the
 * caller. Sign-in and current-data requests go through the same client, so cookies stored from one
 * are sent with later requests.
 */
package com.alrovo.animalitos.http

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.alrovo.animalitos.config.Configuration
import com.alrovo.animalitos.http.serializations.CurrentDataRequest
import com.alrovo.animalitos.http.serializations.CurrentDataResponse
import com.alrovo.animalitos.http.serializations.DownloadUrl
import com.alrovo.animalitos.http.serializations.GetConfigRequest
import com.alrovo.animalitos.http.serializations.ResourceResponse
import com.alrovo.animalitos.http.serializations.SignInRequest
import com.alrovo.animalitos.http.serializations.SignInResponse
import com.alrovo.animalitos.http.serializations.UpdateResponse
import com.alrovo.animalitos.models.GameOptions
import com.alrovo.animalitos.models.User
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject

object HTTP {
    private const val URL_CHECK_UPDATE = "https://versions.example/v1/update/check"
    private const val URL_CHECK_RESOURCE = "https://versions.example/v1/update/resources"
    private const val URL_GET_DOWNLOAD_URL_RESOURCE = "https://versions.example/v1/download/resources"
    private const val URL_CURRENT = "https://api.example/node/api/v1/roulette/currentData"
    private const val URL_GET_CONFIG = "https://config.example/tvbox/api/v1/conf/getConfig"
    private const val URL_SIGN_IN = "https://api.example/node/api/v1/auth/signin"

    /**
     * Declared var, so it can be replaced; every method reads it at call time, so a new client
     * applies to all later requests.
     */
    var client = HttpClient(CIO) {
        // A 4xx or 5xx answer throws ClientRequestException or ServerResponseException, which the
        // retry, re-sign-in and download paths catch.
        expectSuccess = true
        install(HttpCookies) {
            // Store any cookies we receive and send them back automatically
            storage = AcceptAllCookiesStorage()
        }
        install(HttpTimeout) {
            // These 10-second limits are the default for every call; downloadResumable overrides
            // them per request.
            val timeout = 10_000L
            requestTimeoutMillis = timeout
            connectTimeoutMillis = timeout
            socketTimeoutMillis = timeout
        }
        install(ContentNegotiation) {
            json(Json {
                prettyPrint = true
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
    }
    /**
     * Maps known exception types to short text for display; anything else falls back to its
     * message, or to toString when the message is null.
     */
    fun friendlyDownloadError(e: Throwable): String {
        return when (e) {
            is ClientRequestException  -> "Client error ${e.response.status.value}" // 4xx
            is ServerResponseException -> "Server error ${e.response.status.value}" // 5xx
            is RedirectResponseException -> "Unexpected redirect ${e.response.status.value}"
            is SocketTimeoutException  -> "Network timeout"
            is ConnectTimeoutException -> "Connect timeout"
            is UnknownHostException    -> "Unknown host / DNS error"
            is CancellationException   -> "Cancelled"
            else -> e.message ?: e.toString()
        }
    }
    /**
     * Sends a GET with the values as query parameters; channel is added only when non-null. Any
     * non-cancellation failure, including a 4xx or 5xx raised by expectSuccess, is printed and
     * becomes UpdateResponse(false).
     */
    suspend fun checkUpdate(packageName: String, platform: String, currentVersionCode: Int, deviceId: String, channel: String? = null): UpdateResponse = try {
        HttpStatement(HttpRequestBuilder().apply {
            url(URL_CHECK_UPDATE)
            contentType(ContentType.Application.Json)
            url {
                parameters.append("packageName", packageName)
                parameters.append("platform"   , platform)
                parameters.append("currentVersionCode", currentVersionCode.toString())
                parameters.append("deviceId"   , deviceId)
                channel?.let { parameters.append("channel", it) }
            }
            method = HttpMethod.Get
        },client).execute().body<UpdateResponse>().also {
            Log.d("UPDATE",it.toString())
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of reporting "no
        // update".
        if (e is CancellationException) throw e
        e.printStackTrace()
        UpdateResponse(false)
    }

    /**
     * Same query and fallback pattern as checkUpdate, against the resource endpoint and without
     * logging the result.
     */
    suspend fun checkResource(packageName: String, platform: String, currentVersionCode: Int, deviceId: String, channel: String? = null): ResourceResponse = try {
        HttpStatement(HttpRequestBuilder().apply {
            url(URL_CHECK_RESOURCE)
            contentType(ContentType.Application.Json)
            url {
                parameters.append("packageName", packageName)
                parameters.append("platform"   , platform)
                parameters.append("currentVersionCode", currentVersionCode.toString())
                parameters.append("deviceId"   , deviceId)
                channel?.let { parameters.append("channel", it) }
            }
            method = HttpMethod.Get
        },client).execute().body<ResourceResponse>()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        e.printStackTrace()
        ResourceResponse(false)
    }

    /**
     * artifactGetUrl is placed straight after the host and followed by "/url", so it must start
     * with a slash; "/v1/a/7" gives ".../v1/a/7/url". On failure callers get DownloadUrl("", 0).
     */
    suspend fun getArtifactDownloadUrl(artifactGetUrl: String) : DownloadUrl = try {
        HttpStatement(HttpRequestBuilder().apply {
            url("https://versions.example${artifactGetUrl}/url")
            method = HttpMethod.Get
        },client).execute().body<DownloadUrl>()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        e.printStackTrace()
        DownloadUrl("", 0)
    }

    suspend fun getResourceDownloadUrl(resourceId: Int) : DownloadUrl =
        try {
            HttpStatement(
                HttpRequestBuilder().apply {
                    // For resourceId 42 the request goes to the resource download base followed by
                    // "/42/url".
                    url("$URL_GET_DOWNLOAD_URL_RESOURCE/$resourceId/url")
                    method = HttpMethod.Get
                },client
            ).execute().body<DownloadUrl>()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            DownloadUrl("", 0)
        }

    /**
     * Runs on Dispatchers.IO and continues a partial file from its current length with a Range
     * header. Progress only moves forward. A non-2xx status or a body shorter than the announced
     * size throws.
     */
    suspend fun downloadResumable(
        url: String,
        dst: File,
        onProgress: suspend (done: Long, total: Long?) -> Unit
    ) = withContext(Dispatchers.IO) {
        dst.parentFile?.mkdirs()

        var lastEmitted = -1L
        // The onDownload listener and the read loop report from different coroutines, so one
        // report runs at a time.
        val emitLock = Mutex()
        // Caps done at total and drops any value below the last one reported. With total 1000, a
        // done of 1200 is reported as 1000; after 800 has been reported, a later 700 is skipped.
        suspend fun emitProgress(done: Long, total: Long?) = emitLock.withLock {
            val clamped = if (total != null) done.coerceAtMost(total) else done
            if (clamped >= lastEmitted) {
                lastEmitted = clamped
                onProgress(clamped, total)
            }
        }

        // A var because it is reset to 0 when the server ignores the Range; the onDownload closure
        // reads it when each callback runs.
        var existing = if (dst.exists()) dst.length() else 0L

        HttpStatement(
            HttpRequestBuilder().apply {
                url(url)
                timeout {
                    // Long timeouts so large downloads are not cut off
                    val timeout = 240.minutes.inWholeMilliseconds
                    requestTimeoutMillis  = timeout
                    connectTimeoutMillis  = timeout
                    socketTimeoutMillis   = timeout
                }
                header(HttpHeaders.AcceptEncoding, "identity") // request the body uncompressed
                // Asks for everything after the bytes already on disk; with 500 bytes present the
                // header is "bytes=500-".
                if (existing > 0) header(HttpHeaders.Range, "bytes=$existing-")

                onDownload { sent, len ->
                    // Convert server total (len) into “total file size”
                    val total = if (len != null && existing > 0) existing + len else len
                    emitProgress(existing + sent, total)
                }
            },client
        ).execute { r ->
            if (!r.status.isSuccess()) {
                // Keeps at most 300 characters of the body for the error message; if reading the
                // body fails, the message ends empty.
                val msg = runCatching { r.bodyAsText().take(300) }.getOrNull()
                error("HTTP ${r.status.value} ${r.status.description}: ${msg ?: ""}")
            }

            val rangeHdr   = r.headers[HttpHeaders.ContentRange] // e.g. "bytes 123-999/5678"
            // A 206 status or any Content-Range header counts as the server honouring the range.
            val isRangeOk  = (r.status.value == 206) || (rangeHdr != null)
            // false only when bytes were already on disk but the server sent the whole file, so
            // the stream overwrites instead of appending.
            val append = !(existing > 0 && !isRangeOk)

            if (existing > 0 && !isRangeOk) {
                // Server ignored our Range → safe fallback to fresh download
                dst.delete()
                existing = 0L
            }

            // With a Content-Range header the total is the part after '/': "bytes 500-1999/2000"
            // gives 2000, and "*" or no slash gives null. A fresh 200 uses Content-Length. A 206
            // without the header adds existing to Content-Length.
            val totalSize = when {
                rangeHdr != null -> rangeHdr.substringAfter('/', "").toLongOrNull()
                !isRangeOk       -> r.contentLength()                 // fresh 200 OK
                else             -> r.contentLength()?.plus(existing) // 206 without total
            }
            // Initial emit with what is already on disk
            emitProgress(existing, totalSize)

            val ch = r.bodyAsChannel()

            FileOutputStream(dst, append).use { out ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                var written = existing
                // Reads chunks until the channel closes or readAvailable returns -1 at end of
                // body.
                while (!ch.isClosedForRead) {
                    val n = ch.readAvailable(buf, 0, buf.size)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    written += n
                    emitProgress(written, totalSize)
                }
                // A body that ends before the announced size is a cut connection, not a whole file.
                if (totalSize != null && written < totalSize) throw IOException("Body ended at $written of $totalSize bytes")
            }
            // Final emit with the total size when known
            emitProgress(totalSize ?: lastEmitted, totalSize)
        }
    }

    /**
     * Current data with retry and network check
     */
    suspend fun safeFetchCurrentData(
        context: Context
    ): CurrentDataResponse {
        // Polls without end until an answer is accepted, waiting one second between attempts. A
        // 403 starts a sign-in loop that retries every 10 seconds, then polling resumes. Any other
        // 4xx is rethrown to the caller.
        while (true) {
            try  {
                val res = fetchCurrentDataOnce(context)
                // An answer is accepted only if time is above 5 and result is not "99". time 3 is
                // retried, and so is time 10 with result "99".
                if (res.time > 5 && res.result != "99") return res
                delay(1000)
            } catch(e: ClientRequestException) {
                if (e.response.status != HttpStatusCode.Forbidden) throw e
                // Access denied → sign in again until it succeeds
                while (!trySignInOnce(context)) {
                    delay(10_000)
                }
            }
        }
    }
    /**
     * Posts the game id from Configuration.options and passes the call through retryOnNetwork with
     * the given context.
     */
    private suspend fun fetchCurrentDataOnce(context: Context): CurrentDataResponse {
        return retryOnNetwork(
            context
        ) {
            HttpStatement(
                HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url(URL_CURRENT)
                    contentType(ContentType.Application.Json)
                    setBody(CurrentDataRequest(Configuration.options.gameId))
                },client
            ).execute().body<CurrentDataResponse>()
        }
    }

    /**
     * Returns true when sign-in completes without throwing and false only on a 403. Other client
     * errors are rethrown; other exceptions propagate unchanged.
     */
    private suspend fun trySignInOnce(context: Context): Boolean = try {
        retryOnNetwork(context) { signIn(Configuration.user) }
        true
    } catch (e: ClientRequestException) {
        if (e.response.status != HttpStatusCode.Forbidden) throw e
        false
    }

    /**
     * Sends the login with the MD5 hex of the password. Any cookies in the answer go into the
     * client's cookie storage and are sent with later requests.
     */
    suspend fun signIn(user: User): SignInResponse = HttpStatement(HttpRequestBuilder().apply {
        method = HttpMethod.Post
        url(URL_SIGN_IN)
        contentType(ContentType.Application.Json)
        setBody(SignInRequest(user.login, md5Hex(user.password)))
    },client).execute().body<SignInResponse>()

    /**
     * Built only by getConfig. user is null unless the config URL carries both login and password.
     */
    data class Config(
        val nameDevice: String,
        val gameOptions: GameOptions,
        val videoTypes: String,
        val appDataFile: String,
        val url: String,
        val user: User?,
    )
    /**
     * Calls the remote config endpoint and builds a Config from the decoded payload.
     */
    suspend fun getConfig(mac: String): Config {
        // Read as text rather than decoded into a class, because the useful JSON sits inside the
        // encoded payload field.
        val res = HttpStatement(HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(URL_GET_CONFIG)
            contentType(ContentType.Application.Json)
            setBody(GetConfigRequest(mac))
        },client).execute().bodyAsText()
        val json = decodePayload(res)
        Log.d("Decoded", "config payload decoded")
        // optString returns "" for a missing key, so absent fields become empty strings. The URL
        // field is parsed three times, once each for the game options, the url and the user.
        return Config(
            nameDevice = json.optString("name_device"),
            gameOptions = extractGameOptions(json.optString("URL")),
            videoTypes = json.optString("videoTypes"),
            appDataFile = json.optString("appDataFile"),
            url = json.optString("URL"),
            user = extractLoginPass(json.optString("URL")).let{
                if (it != null) User(it.first, it.second) else null
            }
        )
    }
    /**
     * Extracts login and password from a given URL's query parameters.
     *
     * @param url A string representing the full URL.
     * @return A Pair of "login" and "password" if both exist; otherwise null.
     */
    private fun extractLoginPass(url: String): Pair<String, String>? {
        // A blank URL returns null before parsing; a parse failure also yields null.
        if (url.isBlank()) return null
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val login = uri.getQueryParameter("login")
        val password = uri.getQueryParameter("password")
        // Both parameters are required; a query with only login=a returns null.
        return if (login != null && password != null) login to password else null
    }
    private fun extractGameOptions(url: String): GameOptions {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        // game_id and lang fall back to Configuration.defaultOptions independently. A URL with
        // only lang=es keeps the default game id.
        return GameOptions(uri?.getQueryParameter("game_id") ?: Configuration.defaultOptions.gameId, uri?.getQueryParameter("lang") ?: Configuration.defaultOptions.lang)
    }
    /**
     * Computes the MD5 hash of the given string and returns it as a lowercase hex string.
     *
     * @param s The input string to hash.
     * @return A lowercase hex representation of the MD5 hash.
     */
    private fun md5Hex(s: String): String = MessageDigest.getInstance("MD5")
        .digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }
    /**
     * Decodes a payload string from a JSON object using Base64 decoding and XOR with a fixed key.
     *
     * @param bodyStr A JSON string containing a "payload" field.
     * @return A JSONObject parsed from the decoded payload.
     */
    private fun decodePayload(bodyStr: String): JSONObject {
        val outer = JSONObject(bodyStr)
        // getString throws a JSONException if the payload field is missing.
        val payloadB64 = outer.getString("payload")
        val key = "PAYLOAD_XOR_KEY".toByteArray()
        // Byte i of the first Base64 decoding is XORed with the key byte at i mod key length, so
        // the key repeats across the payload.
        val xor = Base64.decode(payloadB64, Base64.DEFAULT).mapIndexed { i, b ->
            (b.toInt() xor key[i % key.size].toInt()).toByte()
        }.toByteArray()
        // The XOR result is itself Base64 text, so it is read as UTF-8 and decoded a second time
        // before parsing as JSON.
        val inner = Base64.decode(String(xor, Charsets.UTF_8), Base64.DEFAULT).toString(Charsets.UTF_8)
        return JSONObject(inner)
    }

}
