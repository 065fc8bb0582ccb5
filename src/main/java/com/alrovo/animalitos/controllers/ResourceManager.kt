package com.alrovo.animalitos.controllers

import android.content.Context
import android.os.StatFs
import androidx.core.content.edit
import com.alrovo.animalitos.R
import com.alrovo.animalitos.http.HTTP
import com.alrovo.animalitos.http.retryOnNetwork
import com.alrovo.animalitos.http.serializations.Resource
import com.alrovo.animalitos.utils.formatBytes
import com.alrovo.animalitos.utils.sha256Hex
import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile

/**
 * - mutex: una sola instalación a la vez
 * - descarga → verificación antes de unpack
 * - zipHash como fuente de verdad para “ya instalado” + evita re-descarga
 */
object ResourceManager {
    private val mutex = Mutex()
    private const val MAX_FRESH_URLS = 3

    private const val PREFS = "video_resources_prefs"
    private const val KEY_INSTALLED_VERSION = "installed_version_code"
    private const val KEY_INSTALLED_HASH = "installed_hash" // zipHash hex (srv)

    data class CheckParams(
        val packageName: String,
        val currentVersionCode: Int,
        val deviceId: String
    )

    private data class InstallMeta(
        val hashAlgo: String,
        val hashHex: String, // zipHash
        val size: Long,      // zip size
        val installedAt: Long,
        val fileCount: Int
    )

    private fun metaFile(context: Context) = File(baseDir(context), ".video_install.json")

    private fun videoCacheDir(context: Context) = File(context.cacheDir, "video_pack").apply { mkdirs() }
    private fun zipPath(context: Context, zipHash: String) = File(videoCacheDir(context), "$zipHash.zip")
    private fun partPath(context: Context, zipHash: String) = File(videoCacheDir(context), "$zipHash.zip.part")
    private fun readyMarker(context: Context, zipHash: String) = File(videoCacheDir(context), "$zipHash.ready")
    private fun unpackingMarker(context: Context, zipHash: String) = File(videoCacheDir(context), "$zipHash.unpacking")

    fun hdDir(context: Context): File = File(baseDir(context), "animalitos_video_v4")
    private fun baseDir(context: Context): File = File(context.filesDir, "video_assets")

    /**
     * Notas técnicas:
     * - Durante el proceso manejamos 2 archivos:
     *   * zipPath(hash) = zip FINAL ya verificado
     *   * partPath(hash) = descarga incompleta
     * - Antes de descargar/instalar:
     *   * si ya está instalado (hash en prefs + carpeta existe) => listo
     *   * si existe zipPath con .ready o .unpacking => saltar descarga y desempaquetar
     *   * si existe zipPath sin .ready => verificar SHA y marcar .ready si ok
     *   * si existe partPath completo => verificar y promover a zipPath
     *   * si falta todo => descargar a partPath, verificar, promover
     * - Unpack:
     *   * .unpacking existe mientras desempaca
     *   * si se interrumpe, reintenta desde el zip
     */
    suspend fun ensureResources(
        context: Context,
        onStatus: suspend (String) -> Unit = {},
        onProgress: suspend (String) -> Unit = {},
        params: CheckParams
    ): Boolean {
        // Holding the lock for the whole flow keeps two callers from writing the same part file or
        // wiping baseDir while the other is unpacking.
        return mutex.withLock {
            onStatus(context.getString(R.string.res_check))

            val check = HTTP.checkResource(
                packageName = params.packageName,
                platform = "ANDROID_TV",
                currentVersionCode = params.currentVersionCode,
                deviceId = params.deviceId
            )

            val res = check.resource
            if (!check.available || res == null) {
                onStatus(context.getString(R.string.res_not_available))
                // The early returns inside withLock still release the mutex, because withLock
                // unlocks in a finally block.
                return false
            }

            val zipHash = res.hashHex

            // 1) Ya instalado por hash => listo
            if (hasResourcesByZipHash(context, zipHash)) {
                onStatus(context.getString(R.string.res_already_installed))
                // The version is refreshed even without a reinstall, so prefs track the app
                // version that last confirmed this hash.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit { putInt(KEY_INSTALLED_VERSION, params.currentVersionCode) }
                return true
            }

            val zip = zipPath(context, zipHash)
            val marker = readyMarker(context, zipHash)
            val unpacking = unpackingMarker(context, zipHash)

            // 2) Si zip final existe y .ready o .unpacking existe => saltar descarga
            if (zip.exists() && (marker.exists() || unpacking.exists())) {
                onStatus(context.getString(R.string.res_resume_install))
                return runUnpackFlow(
                    context = context,
                    res = res,
                    zipFile = zip,
                    zipHash = zipHash,
                    params = params,
                    onStatus = onStatus,
                    onProgress = onProgress
                )
            }

            // 3) Si zip final existe sin .ready => verificar ahora
            if (zip.exists() && !marker.exists()) {
                onStatus(context.getString(R.string.res_verify))
                val actualHash = sha256Hex(zip)
                // Hashes are compared case-insensitively because the hex from sha256Hex and from
                // the server may differ in case. A mismatch deletes the zip and falls through to
                // the part/download path.
                if (actualHash.uppercase(Locale.ROOT) == zipHash.uppercase(Locale.ROOT)) {
                    marker.createNewFile()
                    // The marker records that this zip already passed verification, so a later
                    // call can skip hashing it again.
                    return runUnpackFlow(context, res, zip, zipHash, params, onStatus, onProgress)
                } else {
                    zip.delete()
                }
            }

            // 4) Si existe parcial completo en part, promover
            val part = partPath(context, zipHash)
            val expectedZipSize = res.size.toLong()
            // Si el part es > tamaño esperado, asumir corrupto y borrarlo
            if (part.exists() && part.length() > expectedZipSize) part.delete()

            val partComplete = part.exists() && part.length() == expectedZipSize
            if (partComplete) {
                onStatus(context.getString(R.string.res_verify))
                // Verification is skipped for any algorithm other than SHA256, so a complete part
                // of the right size is promoted unchecked in that case.
                if (res.hashAlgo.equals("SHA256", ignoreCase = true)) {
                    val actualHash = sha256Hex(part)
                    if (actualHash.uppercase(Locale.ROOT) != zipHash.uppercase(Locale.ROOT)) {
                        part.delete()
                        onStatus(context.getString(R.string.res_mismatch_checksum))
                        return false
                    }
                }
            } else {
                // 5) Descargar a part (resume si existe)
                onStatus(
                    if (part.exists()) context.getString(R.string.res_resume_download)
                    else context.getString(R.string.res_downloading)
                )

                // Only the bytes still missing are required: expecting 100 MB with 40 MB already
                // in part needs 60 MB free in cacheDir.
                val hasSpace = hasEnoughSpaceForDownload(context, expectedZipSize, part)
                if (!hasSpace) {
                    val needed = bytesStillNeededToDownload(expectedZipSize, part)
                    onStatus(
                        context.getString(R.string.res_not_enough_storage) +
                                " — need ~${formatBytes(needed)} (remaining: ${formatBytes(needed)})"
                    )
                    return false
                }

                try {
                    // retryOnNetwork may call ensureResourcePart several times, and each attempt
                    // continues from whatever is already in part.
                    retryOnNetwork(context = context) {
                        ensureResourcePart(res = res, partFile = part, onProgress = onProgress)
                    }
                } catch (t: Throwable) {
                    // Cancellation propagates; any other failure after retries is reported as a
                    // status message and returns false. The part file is kept for a later resume.
                    if (t is CancellationException) throw t
                    val friendly = HTTP.friendlyDownloadError(t)
                    onStatus("Download failed: $friendly")
                    return false
                }

                // Verificar hash (si corresponde)
                if (res.hashAlgo.equals("SHA256", ignoreCase = true)) {
                    onStatus(context.getString(R.string.res_verify))
                    val actualHash = sha256Hex(part)
                    if (actualHash.uppercase(Locale.ROOT) != zipHash.uppercase(Locale.ROOT)) {
                        part.delete()
                        onStatus(context.getString(R.string.res_mismatch_checksum))
                        return false
                    }
                }
            }

            // 6) Promover part -> zip final
            if (zip.exists()) zip.delete()
            val promoted = part.renameTo(zip)
            if (!promoted) {
                // fallback si el rename falla
                part.copyTo(zip, overwrite = true)
                part.delete()
            }

            // 7) Verificar espacio para unpack
            if (!hasEnoughSpaceForUnpack(context, zip)) {
                val needed = estimateUncompressedBytes(zip)
                val free = StatFs(context.filesDir.absolutePath).availableBytes
                onStatus(
                    context.getString(R.string.res_not_enough_storage) +
                            " — for unpack need ~${formatBytes(needed)}, free ${formatBytes(free)}"
                )
                return false
            }

            // 8) Desempaquetar
            return runUnpackFlow(context, res, zip, zipHash, params, onStatus, onProgress)
        }
    }

    private suspend fun runUnpackFlow(
        context: Context,
        res: Resource,
        zipFile: File,
        zipHash: String,
        params: CheckParams,
        onStatus: suspend (String) -> Unit,
        onProgress: suspend (String) -> Unit
    ): Boolean {
        val base = baseDir(context)
        val unpacking = unpackingMarker(context, zipHash)
        val ready = readyMarker(context, zipHash)

        onStatus(context.getString(R.string.res_unpacking))
        // The marker is created before extraction and only deleted after success, so an
        // interrupted unpack is resumed from the zip on the next call, through step 2.
        unpacking.createNewFile()

        // Reset de la carpeta destino antes de desempaquetar
        if (base.exists()) base.deleteRecursively()
        base.mkdirs()

        return try {
            unzip(zipFile, base, onProgress = { percent -> onProgress("$percent%") })

            val meta = InstallMeta(
                hashAlgo = res.hashAlgo,
                hashHex = zipHash,
                size = res.size.toLong(),
                installedAt = System.currentTimeMillis(),
                fileCount = base.walkTopDown().count { it.isFile }
            )
            writeInstallMeta(context, meta)

            // Marcar instalación
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
                putInt(KEY_INSTALLED_VERSION, params.currentVersionCode)
                putString(KEY_INSTALLED_HASH, zipHash)
            }

            onStatus(context.getString(R.string.res_installed))
            onProgress("")

            // Cleanup: SOLO borrar estados temporales relacionados a este zipHash
            unpacking.delete()
            ready.delete()
            // El zip ya se extrajo
            zipFile.delete()

            true
        } catch (t: Throwable) {
            // The .unpacking marker and the zip are kept on purpose, so the next call skips the
            // download and retries extraction.
            onStatus("Unpack error: ${t.message ?: t}")
            // En error, NO borramos .unpacking
            false
        }
    }

    private suspend fun unzip(
        zipFile: File,
        destDir: File,
        onProgress: suspend (Int) -> Unit
    ) {
        return withContext(Dispatchers.IO) {
            ZipFile(zipFile).use { zf ->
                val entries = zf.entries().toList()
                val total = entries.size
                val destRoot = destDir.canonicalFile
                entries.forEachIndexed { index, entry ->
                    val out = File(destDir, entry.name).canonicalFile
                    // Evita entradas que escapen de la carpeta destino
                    if (!out.path.startsWith(destRoot.path + File.separator)) {
                        throw IOException("Invalid zip entry: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        zf.getInputStream(entry).use { input ->
                            out.outputStream().use { output -> input.copyTo(output) }
                        }
                    }
                    // Progress counts entries, not bytes: with 4 entries it reports 25, 50, 75,
                    // 100 no matter how large each file is. An empty zip never reaches this line,
                    // so total is never zero here.
                    onProgress((index + 1) * 100 / total)
                }
            }
        }
    }

    // ---------- Internos ----------

    private fun hasResourcesByZipHash(context: Context, expectedZipHash: String?): Boolean {
        val base = baseDir(context)
        if (!base.exists() || !base.isDirectory) return false

        // An empty or unreadable directory counts as not installed, even when prefs hold a
        // matching hash.
        val any = base.listFiles()?.isNotEmpty() == true
        if (!any) return false

        // Si no conocemos hash (no debería pasar), consideramos instalado solo por carpeta.
        if (expectedZipHash == null) return true

        // Prefs are read first, and the meta file is a fallback for when the prefs hash is absent.
        val installed = readInstalledZipHash(context) ?: return false
        return installed.equals(expectedZipHash, ignoreCase = true)
    }

    private fun readInstalledZipHash(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefHash = prefs.getString(KEY_INSTALLED_HASH, null)
        if (prefHash != null) return prefHash

        val f = metaFile(context)
        if (!f.exists()) return null
        val json = f.readText()
        // The meta file is read with a regex instead of a JSON parser. This only works because
        // writeInstallMeta emits hashHex as a plain hex string with no escapes.
        val re = Regex("\"hashHex\"\\s*:\\s*\"([0-9a-fA-F]+)\"")
        return re.find(json)?.groupValues?.getOrNull(1)
    }

    private fun writeInstallMeta(context: Context, meta: InstallMeta) {
        val f = metaFile(context)
        f.parentFile?.mkdirs()

        val json = buildString {
            append("{")
            append("\"hashAlgo\":\"${meta.hashAlgo}\",")
            append("\"hashHex\":\"${meta.hashHex}\",") // zipHash
            append("\"size\":${meta.size},")
            append("\"installedAt\":${meta.installedAt},")
            append("\"fileCount\":${meta.fileCount}")
            append("}")
        }

        // The meta file is written after extraction, so it exists only for an unpack that
        // completed.
        f.writeText(json)

        // marca rápida en prefs
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(KEY_INSTALLED_HASH, meta.hashHex)
        }
    }

    private fun hasEnoughSpaceForDownload(context: Context, expectedZipBytes: Long, partFile: File): Boolean {
        val need = bytesStillNeededToDownload(expectedZipBytes, partFile)
        val space = StatFs(context.cacheDir.absolutePath).availableBytes
        return space >= need
    }

    private fun bytesStillNeededToDownload(expectedZipBytes: Long, partFile: File): Long {
        val partialSize = if (partFile.exists()) partFile.length() else 0L
        // The result is clamped at zero so a part at or above the expected size never yields a
        // negative need.
        return (expectedZipBytes - partialSize).coerceAtLeast(0L)
    }

    private fun hasEnoughSpaceForUnpack(context: Context, zip: File): Boolean {
        val est = estimateUncompressedBytes(zip)
        val free = StatFs(context.filesDir.absolutePath).availableBytes
        return free >= est
    }

    private fun estimateUncompressedBytes(zip: File): Long {
        return try {
            var total = 0L
            var anyUnknown = false

            ZipFile(zip).use { zf ->
                val entries = zf.entries()
                while (entries.hasMoreElements()) {
                    val ze = entries.nextElement()
                    if (ze.isDirectory) continue

                    val unc = ze.size

                    // ZipEntry.size is -1 when the central directory does not record it, and such
                    // entries are left out of the sum.
                    if (unc >= 0L) {
                        total += unc
                    } else {
                        anyUnknown = true
                    }
                }
            }

            if (anyUnknown) {
                // fallback conservador si hay entries con size desconocido
                val guess = zip.length() * 2L
                maxOf(total, guess)
            } else {
                total
            }
        } catch (_: Throwable) {
            // fallback ultra conservador
            zip.length() * 2L
        }
    }

    /**
     * Descarga el zip con resume + reintento si la URL firmada venció.
     * - Siempre pedimos una URL FRESCA con getResourceDownloadUrl().
     * - Si el server responde 401/403, asumimos signed URL vencida y renovamos URL.
     * - Si el server responde 416 (rango inválido), se borra el part y se reintenta completo.
     */
    internal suspend fun attemptDownloadPart(
        resId: Int,
        partFile: File,
        onProgress: suspend (downloaded: Long, total: Long?) -> Unit
    ) {
        // URL fresca en cada intento
        var dl = HTTP.getResourceDownloadUrl(resId)
        // The loop ends on success, on a status code other than 401, 403 and 416, or when the
        // last of MAX_FRESH_URLS fresh URLs is refused too.
        var freshUrls = 0
        while (true) {
            try {
                HTTP.downloadResumable(
                    url = dl.url,
                    dst = partFile,
                    onProgress = onProgress
                )
                return
            } catch (t: ClientRequestException) {
                val code = t.response.status.value
                if (++freshUrls > MAX_FRESH_URLS) throw t
                when (code) {
                    401, 403 -> {
                        // Signed URL vencida o no autorizada: pedir URL nueva y reintentar
                        dl = HTTP.getResourceDownloadUrl(resId)
                        continue
                    }
                    416 -> {
                        // Rango inválido / archivo más chico → borra y reintenta completo
                        partFile.delete()
                        // Seguimos el bucle para reintentar con URL fresca
                        dl = HTTP.getResourceDownloadUrl(resId)
                        continue
                    }
                    else -> throw t
                }
            }
        }
    }
}
