// Stand-in for the game's servers: the update and resource service, the config service, sign-in
// and the roulette's round data, all on one HTTP server on 127.0.0.1. The real servers are not
// here; the start and the tests point the app's HTTP.client at this one. Every answer is computed:
// rounds advance with the given clock, results are drawn at random, jackpots accumulate and pay.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GameServer(
    /** Milliseconds; the start and the tests hand in the emulator's clock so rounds follow it. */
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: Random = Random.Default,
    videoDir: File = File("stubs/video"),
) : AutoCloseable {
    var gameId = "131"
    var lang = "es"
    var login = "tv_sala_1"
    var password = "ruleta-2026"
    /** Seconds between two draws. */
    var interval = 60
    /** The jackpots the game runs; empty runs none. */
    var jackpotTypes = listOf("BIG", "SUPER", "MEGA")
    /** Every payEvery-th draw one of the jackpots, picked at random, pays. */
    var payEvery = 3
    var packAvailable = true
    /** The next this many downloads are refused with 403, as an expired signed URL is. */
    var deniedDownloads = 0
    /** The offset each download served started from, 0 for a whole file, in order. */
    val downloadsServed = mutableListOf<Long>()
    /** This many draws stand before the first round, so the history starts short. */
    private val drawsBefore = 2

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port get() = http.address.port
    private val start = clock()
    private val sessions = mutableSetOf<String>()
    private val files = mutableMapOf<String, File>()
    private val pack = File.createTempFile("animalitos_video_v4", ".zip").apply { deleteOnExit() }
    private val packHash: String
    private var update: Pair<File, String>? = null

    private class Draw(val result: String, val paid: Map<String, Pair<Double, Int>>)
    private val draws = mutableListOf<Draw>()
    private val jackpotSeeds = mapOf("BIG" to 500.0, "SUPER" to 2_500.0, "MEGA" to 10_000.0)
    private val jackpotRates = mapOf("BIG" to 0.35, "SUPER" to 0.9, "MEGA" to 2.5)
    private val accumulated = jackpotSeeds.toMutableMap()

    init {
        ZipOutputStream(pack.outputStream()).use { zip ->
            videoDir.listFiles { f -> f.name.endsWith(".mp4") }!!.sorted().forEach { mp4 ->
                zip.putNextEntry(ZipEntry("animalitos_video_v4/${mp4.name}"))
                mp4.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        files["resources/4.zip"] = pack
        packHash = sha256(pack)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { ex -> runCatching { route(ex) }.onFailure { ex.send(500, "${it.message}") } }
        http.start()
    }

    /** Offers [apk] as version 14; [hashHex] is what the update check announces. */
    fun offerUpdate(apk: File, hashHex: String = sha256(apk)) {
        update = apk to hashHex
        files["artifacts/14.apk"] = apk
    }

    /** Forgets every session, as the server does when they time out. */
    fun expireSessions() = synchronized(this) { sessions.clear() }

    override fun close() {
        http.stop(0)
        (http.executor as ExecutorService).shutdown()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty()
        when {
            path == "/v1/update/check" -> ex.sendJson(updateCheck())
            path == "/v1/update/resources" -> ex.sendJson(resourceCheck())
            path.startsWith("/v1/download/") && path.endsWith("/url") -> {
                val name = if (path.startsWith("/v1/download/resources/")) "resources/${path.split('/')[4]}.zip"
                else "artifacts/14.apk"
                ex.sendJson(buildJsonObject {
                    put("url", "http://versions.example/files/$name?token=${UUID.randomUUID()}")
                    put("expiresIn", 300)
                })
            }
            path.startsWith("/files/") -> download(ex, files[path.removePrefix("/files/")])
            path == "/tvbox/api/v1/conf/getConfig" -> ex.sendJson(config(ex.body()["mac"]?.jsonPrimitive?.content))
            path == "/node/api/v1/auth/signin" -> signIn(ex, ex.body())
            path == "/node/api/v1/roulette/currentData" -> currentData(ex, ex.body())
            else -> ex.send(404, "no route for $path?$query")
        }
    }

    private fun updateCheck() = buildJsonObject {
        val offered = update
        put("updateAvailable", offered != null)
        if (offered != null) {
            put("versionName", "1.1.0r")
            put("versionCode", 14)
            put("artifact", buildJsonObject {
                put("id", 14)
                put("type", "APK")
                put("size", offered.first.length())
                put("hashAlgo", "SHA256")
                put("hashHex", offered.second)
                put("downloadUrl", "/v1/download/artifacts/14")
            })
        }
    }

    private fun resourceCheck() = buildJsonObject {
        put("available", packAvailable)
        if (packAvailable) put("resource", buildJsonObject {
            put("id", 4)
            put("label", "animalitos_video_v4")
            put("size", pack.length().toString())
            put("hashAlgo", "SHA256")
            put("hashHex", packHash)
        })
    }

    /** Serves [file] whole, or from the offset of a "bytes=N-" Range with 206, or 416 past its end. */
    private fun download(ex: HttpExchange, file: File?) {
        if (file == null) return ex.send(404, "no such file")
        synchronized(this) {
            if (deniedDownloads > 0) {
                deniedDownloads--
                return ex.send(403, "signed URL expired")
            }
        }
        val length = file.length()
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
        if (from != null && from >= length) {
            ex.responseHeaders.add("Content-Range", "bytes */$length")
            return ex.send(416, "range not satisfiable")
        }
        val offset = from ?: 0L
        synchronized(this) { downloadsServed += offset }
        if (from != null) ex.responseHeaders.add("Content-Range", "bytes $offset-${length - 1}/$length")
        ex.sendResponseHeaders(if (from != null) 206 else 200, length - offset)
        ex.responseBody.use { out -> file.inputStream().use { it.skip(offset); it.copyTo(out) } }
    }

    /** The config as HTTP.decodePayload reads it: JSON, Base64, XOR with the key, Base64 again. */
    private fun config(mac: String?): JsonObject {
        val inner = buildJsonObject {
            put("name_device", "TV ${mac.orEmpty()}")
            put("videoTypes", "mp4")
            put("appDataFile", "animalitos_video_v4")
            put("URL", "https://game.example/roulette?game_id=$gameId&lang=$lang&login=$login&password=$password")
        }
        val key = "PAYLOAD_XOR_KEY".toByteArray()
        val xored = Base64.getEncoder().encode(inner.toString().toByteArray())
            .mapIndexed { i, b -> (b.toInt() xor key[i % key.size].toInt()).toByte() }.toByteArray()
        return buildJsonObject { put("payload", Base64.getEncoder().encodeToString(xored)) }
    }

    private fun signIn(ex: HttpExchange, body: JsonObject) {
        val given = body["password"]?.jsonPrimitive?.content
        if (body["login"]?.jsonPrimitive?.content != login || given != md5(password)) {
            return ex.send(403, """{"result":"denied"}""")
        }
        val session = UUID.randomUUID().toString()
        synchronized(this) { sessions += session }
        ex.responseHeaders.add("Set-Cookie", "session=$session; Path=/; HttpOnly")
        ex.sendJson(buildJsonObject { put("result", "ok"); put("currency", "USD") })
    }

    private fun currentData(ex: HttpExchange, body: JsonObject) {
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
        if (synchronized(this) { cookies.none { it.removePrefix("session=") in sessions } }) {
            return ex.send(403, """{"error":"not signed in"}""")
        }
        if (body["game_id"]?.jsonPrimitive?.content != gameId) return ex.send(404, """{"error":"no such game"}""")
        ex.sendJson(round())
    }

    /** The round now: the last draw, the seconds left to the next one and the jackpots as they stand. */
    @Synchronized
    private fun round(): JsonObject {
        val elapsed = clock() - start
        val roundMs = interval * 1000L
        val finished = drawsBefore + (elapsed / roundMs).toInt()
        while (draws.size < finished) draw()
        val last = draws.last()
        val tir = 1000 + draws.size
        val secondsIn = (elapsed % roundMs) / 1000.0
        return buildJsonObject {
            put("tir", tir)
            put("next_tir", tir + 1)
            put("result", last.result)
            put("time", ((roundMs - elapsed % roundMs + 999) / 1000).toInt())
            put("interval", interval)
            put("jackpots", buildJsonObject {
                for (type in jackpotTypes) put(type, buildJsonObject {
                    put("type", type)
                    put("current_accumulation", round2(accumulated.getValue(type) + jackpotRates.getValue(type) * secondsIn))
                    put("currency", "USD")
                    put("currency_symbol", "$")
                    put("precision", 2)
                    last.paid[type]?.let { (sum, receipt) ->
                        put("jackpot_sum", sum)
                        put("receipt", receipt)
                    }
                })
            })
            put("last_events", buildJsonArray {
                draws.asReversed().take(5).forEachIndexed { i, d ->
                    add(buildJsonObject { put("public_id", "${tir - i}"); put("event_result", d.result) })
                }
            })
        }
    }

    /** Closes a round: draws its result, adds a round's growth to each jackpot and pays one now and then. */
    private fun draw() {
        val result = random.nextInt(-1, 37).let { if (it < 0) "00" else "$it" }
        for (type in jackpotTypes) accumulated[type] = accumulated.getValue(type) + jackpotRates.getValue(type) * interval
        val paid = if (jackpotTypes.isNotEmpty() && draws.size >= drawsBefore && (draws.size + 1) % payEvery == 0) {
            val type = jackpotTypes.random(random)
            val sum = round2(accumulated.getValue(type))
            accumulated[type] = jackpotSeeds.getValue(type)
            mapOf(type to (sum to random.nextInt(100_000, 1_000_000)))
        } else emptyMap()
        draws += Draw(result, paid)
    }

    private fun round2(v: Double) = Math.round(v * 100) / 100.0

    private fun HttpExchange.body(): JsonObject = Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject

    private fun HttpExchange.sendJson(json: JsonObject) {
        responseHeaders.add("Content-Type", "application/json")
        send(200, json.toString())
    }

    private fun HttpExchange.send(status: Int, text: String) {
        val bytes = text.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        fun sha256(file: File) = hex(MessageDigest.getInstance("SHA-256").digest(file.readBytes()))
        fun md5(text: String) = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
