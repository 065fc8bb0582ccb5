/*
 * Checks a server for a newer build of this app, downloads its APK into a cache folder under a
 * name derived from the expected hash, verifies the file, and hands it to the system installer.
 * checkAndUpdate drives the flow and reports text through onStatus and byte counts through
 * onProgress. attemptDownloadPart resolves a download URL and writes into a .part file, asking for
 * fresh URLs after certain HTTP refusals. runInstall launches the install intent. The .part file
 * stays in the cache between calls so a later run can resume it, and a finished APK is reused
 * while its hash still matches.
 */
package com.alrovo.animalitos.controllers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.alrovo.animalitos.BuildConfig
import com.alrovo.animalitos.R
import com.alrovo.animalitos.http.HTTP
import com.alrovo.animalitos.http.retryOnNetwork
import com.alrovo.animalitos.http.serializations.Artifact
import com.alrovo.animalitos.utils.DeviceIdentification
import com.alrovo.animalitos.utils.formatBytes
import com.alrovo.animalitos.utils.sha256Hex
import io.ktor.client.plugins.ClientRequestException
import java.io.File
import java.util.concurrent.CancellationException

object Updater {
    /**
     * Caps how many fresh URLs one attemptDownloadPart call requests after refusals, so it makes
     * at most four download attempts.
     */
    private const val MAX_FRESH_URLS = 3

    /**
     * Returns true when no update is available. It returns false for a missing artifact, a failed
     * download or a hash mismatch, and otherwise whatever runInstall returns.
     */
    suspend fun checkAndUpdate(
        context: Context,
        onStatus: suspend (String) -> Unit,
        onProgress: suspend (String) -> Unit
    ): Boolean {
        val packageName = context.packageName
        val deviceId = DeviceIdentification.getMacLikeId(context.applicationContext)
        onStatus(context.getString(R.string.upd_check))
        val response = retryOnNetwork(context) {
            HTTP.checkUpdate(
                packageName = packageName,
                platform = "ANDROID_TV",
                currentVersionCode = BuildConfig.VERSION_CODE,
                deviceId = deviceId
            )
        }
        if (!response.updateAvailable) {
            onStatus(context.getString(R.string.upd_not_available))
            return true
        }
        val artifact = response.artifact
            ?: run {
                onStatus(context.getString(R.string.upd_inf_incomplete))
                return false
            }
        // A negative size becomes 0. It is used only as the progress total when the download
        // reports none.
        val totalSize = artifact.size.coerceAtLeast(0)
        val algo = artifact.hashAlgo
        // Uppercased so it compares equal with the uppercased sha256Hex results below regardless
        // of the server's letter case.
        val hash = artifact.hashHex.uppercase()
        val updaterDir = File(context.cacheDir, "updater").apply { mkdirs() }
        // Because the names come from the hash, a new artifact gets new files, while a leftover
        // .part for the same hash is resumed.
        val partFile = File(updaterDir, "$hash.apk.part")
        val finalFile = File(updaterDir, "$hash.apk")
        // A complete file from an earlier run skips the download only if its hash still matches;
        // otherwise it is deleted and fetched again.
        if (finalFile.exists()) {
            onStatus(context.getString(R.string.upd_verify_exists))
            val localHash = sha256Hex(finalFile).uppercase()
            if (localHash == hash) {
                onStatus(context.getString(R.string.upd_ready))
                return runInstall(context, finalFile)
            }
            finalFile.delete()
        }
        onStatus(
            if (partFile.exists()) context.getString(R.string.upd_resume)
            else context.getString(R.string.upd_download)
        )
        // Download errors are caught and reported through onStatus, and the method returns false
        // instead of throwing; cancellation propagates.
        runCatching {
            retryOnNetwork(context) {
                attemptDownloadPart(context, partFile, artifact, totalSize, onProgress)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            onStatus(
                context.getString(R.string.upd_download_failed) +
                    ": " +
                    HTTP.friendlyDownloadError(error)
            )
            return false
        }
        // File.renameTo is platform-dependent and may not replace an existing target, so the old
        // file is removed first; if the rename still fails, the file is copied and then deleted.
        if (finalFile.exists()) {
            finalFile.delete()
        }
        if (!partFile.renameTo(finalFile)) {
            partFile.copyTo(finalFile, overwrite = true)
            partFile.delete()
        }
        val downloadedHash = sha256Hex(finalFile).uppercase()
        // Deleting on mismatch leaves no .part behind, so the next call starts from zero instead
        // of resuming bad data.
        if (downloadedHash != hash) {
            finalFile.delete()
            onStatus(context.getString(R.string.upd_inf_incomplete))
            return false
        }
        onStatus(context.getString(R.string.upd_ready))
        return runInstall(context, finalFile)
    }

    private suspend fun attemptDownloadPart(
        context: Context,
        file: File,
        artifact: Artifact,
        expectedSize: Long,
        onProgress: suspend (String) -> Unit
    ) {
        // Example: if the download gives no total and expectedSize is 1048576, progress reads
        // formatBytes(current) + "/" + formatBytes(1048576).
        val reportProgress: suspend (Long, Long?) -> Unit = { current, total ->
            onProgress(formatBytes(current) + "/" + formatBytes(total ?: expectedSize))
        }
        var candidateUrl = retryOnNetwork(context) {
            HTTP.getArtifactDownloadUrl(artifact.downloadUrl).url
        }
        try {
            HTTP.downloadResumable(candidateUrl, file, reportProgress)
            return
        } catch (error: ClientRequestException) {
            var lastError = error
            var status = error.response.status.value
            // Trace with every reply 403: freshUrls is checked at 0, 1 and 2, so three fresh URLs
            // are tried, and at 3 the loop exits and the fourth 403 is thrown. Other statuses,
            // such as 404, are thrown without entering the loop.
            var freshUrls = 0
            // 401/403 fetch a fresh download URL; 416 also discards the partial file first. After
            // MAX_FRESH_URLS refused fresh URLs the last refusal is thrown.
            while ((status == 401 || status == 403 || status == 416) && freshUrls++ < MAX_FRESH_URLS) {
                if (status == 416) {
                    // A 416 means the server rejected the requested range, so the partial data is
                    // dropped and the next attempt starts from byte zero.
                    file.delete()
                }
                candidateUrl = retryOnNetwork(context) {
                    HTTP.getArtifactDownloadUrl(artifact.downloadUrl).url
                }
                try {
                    HTTP.downloadResumable(candidateUrl, file, reportProgress)
                    return
                } catch (retryError: ClientRequestException) {
                    lastError = retryError
                    status = retryError.response.status.value
                }
            }
            throw lastError
        }
    }

    // Returns true only when the fallback installer intent could not be launched.
    private fun runInstall(context: Context, apkFile: File): Boolean {
        // This authority must match a FileProvider declared for the app, or getUriForFile throws,
        // and that exception is not caught here.
        val authority = "${context.packageName}.fileprovider"
        try {
            val uri = FileProvider.getUriForFile(context, authority, apkFile)
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // it from a non-Activity context.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }
            context.startActivity(intent)
            // Returning false here means only that the intent was started, not that the
            // installation finished.
            return false
        } catch (_: ActivityNotFoundException) {
            // Fallback path: any exception while building or starting ACTION_INSTALL_PACKAGE makes
            // this return true.
            return runCatching {
                val uri = FileProvider.getUriForFile(context, authority, apkFile)
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                    data = uri
                    putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                }
                context.startActivity(intent)
            }.isFailure
        }
    }
}
