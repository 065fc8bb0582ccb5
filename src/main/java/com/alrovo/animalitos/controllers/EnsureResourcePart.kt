package com.alrovo.animalitos.controllers

import com.alrovo.animalitos.http.serializations.Resource
import com.alrovo.animalitos.utils.formatBytes
import com.alrovo.animalitos.utils.formatSpeed
import java.io.File

/**
 * Downloads the part file for [res], reporting "downloaded/total • speed" through [onProgress].
 */
internal suspend fun ensureResourcePart(
    res: Resource,
    partFile: File,
    onProgress: suspend (String) -> Unit
) {
    // Used as the total whenever the download reports none, so the progress text always has a
    // denominator.
    val expected = res.size.toLong()
    var lastSampleTime = System.currentTimeMillis()
    // Shown as the speed until the first 2-second refresh produces a figure.
    var lastSpeedStr = "\u2014/s"
    val speedWindow = ArrayDeque<Pair<Long, Long>>()

    ResourceManager.attemptDownloadPart(res.id, partFile) { downloaded: Long, total: Long? ->
        // fall back to the declared size when the total is unknown
        val t = total ?: expected
        val now = System.currentTimeMillis()
        speedWindow.addLast(now to downloaded)
        // keep only samples from the last 5 seconds
        while (speedWindow.isNotEmpty() && now - speedWindow.first().first > 5000L) {
            speedWindow.removeFirst()
        }
        // refresh the displayed speed at most every 2 seconds
        if (now - lastSampleTime >= 2000L) {
            val first = speedWindow.firstOrNull()
            val last = speedWindow.lastOrNull()
            // A byte count that went down, as when a download restarts, would give a negative
            // rate, so the last shown speed is kept instead.
            if (first != null && last != null && last.second >= first.second) {
                // Rate is bytes gained across the 5-second window scaled to per-second; e.g.
                // 3,000,000 bytes over 1,500 ms gives 2,000,000 B/s. The divisor is held at 1 ms
                // or more so a window of one sample cannot divide by zero.
                val bytesPerSec = (last.second - first.second) * 1000L /
                    (last.first - first.first).coerceAtLeast(1L)
                lastSpeedStr = formatSpeed(bytesPerSec)
            }
            lastSampleTime = now
        }
        onProgress("${formatBytes(downloaded)}/${formatBytes(t)} \u2022 $lastSpeedStr")
    }
}
