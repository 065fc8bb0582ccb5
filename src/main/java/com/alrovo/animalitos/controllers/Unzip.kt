/*
 * Extracts only the .mp4 entries of a zip into an emptied directory and reports percent progress.
 * A first ZipFile pass counts the videos. A second, streaming pass reports each extracted video as
 * a share of that count, then sends a final 100.
 */
package com.alrovo.animalitos.controllers

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

internal suspend fun unzip(
    zipFile: File,
    destDir: File,
    onProgress: suspend (Int) -> Unit
) {
    // Coerced to at least 1 so an archive with no videos never divides by zero.
    val totalMp4s = ZipFile(zipFile).use { zip ->
        zip.entries().asSequence()
            .filter { !it.isDirectory && it.name.endsWith(".mp4", ignoreCase = true) }
            .count()
    }.coerceAtLeast(1)

    if (destDir.exists()) destDir.deleteRecursively()
    destDir.mkdirs()
    // The trailing separator stops a sibling such as dest2 from passing the prefix check.
    val destRoot = destDir.canonicalPath + File.separator

    var extractedMp4s = 0
    ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
        var entry = zis.nextEntry
        while (entry != null) {
            val name = entry.name
            if (!entry.isDirectory && name.endsWith(".mp4", ignoreCase = true)) {
                val outFile = File(destDir, name)
                // entries that would resolve outside destDir are skipped
                if (outFile.canonicalPath.startsWith(destRoot)) {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fos -> zis.copyTo(fos) }
                    extractedMp4s++
                    val pct = (extractedMp4s * 100.0 / totalMp4s).toInt().coerceIn(0, 100)
                    onProgress(pct)
                }
            }
            zis.closeEntry()
            entry = zis.nextEntry
        }
    }
    onProgress(100)
}
