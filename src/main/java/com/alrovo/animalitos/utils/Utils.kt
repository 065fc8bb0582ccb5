package com.alrovo.animalitos.utils

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Sets the app's language, e.g. "es"; AppCompatDelegate.getApplicationLocales() reads it back.
 */
fun setAppLocale(lang: String) {
    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang))
}

/**
 * Binary units with one decimal: 512 gives "512 B", 1_258_291 gives "1.2 MB".
 */
fun formatBytes(bytes: Long): String {
    // Below 1024 the count is shown whole, with no decimal.
    if (bytes < 1024) return "$bytes B"
    var value = bytes / 1024.0
    var unit = 0
    // unit < 3 stops at TB, so anything from 1024 TB up still shows in TB, e.g. "2048.0 TB".
    while (value >= 1024 && unit < 3) {
        value /= 1024
        unit++
    }
    // Locale.US keeps the dot as the decimal mark. For example, 300_000 bytes is 292.97 KB and
    // shows as "293.0 KB".
    return String.format(Locale.US, "%.1f %s", value, arrayOf("KB", "MB", "GB", "TB")[unit])
}

fun formatSpeed(bytesPerSec: Long): String = "${formatBytes(bytesPerSec)}/s"

/**
 * Lowercase hex of the file's SHA-256, read in chunks so large files are not held in memory.
 */
fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val n = input.read(buf)
            // read gives -1 at the end of the file. A read can fill less than the buffer, so only
            // the first n bytes are hashed.
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    // Two digits per byte, so the result is always 64 characters long.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
