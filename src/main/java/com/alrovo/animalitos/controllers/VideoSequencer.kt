package com.alrovo.animalitos.controllers

import android.content.Context
import java.io.File

/**
 * Provides helper functions for video path and marker/duration logic.
 */
class VideoSequencer(private val context: Context) {

    // Marker (segundos) de cada drop:
    private val markers = mapOf(
        "0" to 9.46, "00" to 7.94, "1" to 8.02, "2" to 9.54, "3" to 8.34, "4" to 9.86,
        "5" to 8.66, "6" to 7.14, "7" to 8.98, "8" to 7.46, "9" to 9.30, "10" to 7.78,
        "11" to 9.06, "12" to 7.54, "13" to 8.10, "14" to 9.62, "15" to 8.42, "16" to 9.94,
        "17" to 8.74, "18" to 7.22, "19" to 7.38, "20" to 8.90, "21" to 7.06, "22" to 8.58,
        "23" to 9.78, "24" to 8.26, "25" to 7.70, "26" to 9.22, "27" to 7.86, "28" to 9.38,
        "29" to 7.62, "30" to 9.14, "31" to 7.30, "32" to 8.82, "33" to 6.98, "34" to 8.50,
        "35" to 9.70, "36" to 8.18
    )

    // Durations (segundos) de cada drop y del base:
    private val durations = mapOf(
        "base" to 3.04, "0" to 13.98, "00" to 12.46, "1" to 12.54, "10" to 12.30,
        "11" to 13.58, "12" to 12.06, "13" to 12.62, "14" to 14.14, "15" to 12.94,
        "16" to 14.46, "17" to 13.26, "18" to 11.74, "19" to 11.90, "2" to 14.06,
        "20" to 13.42, "21" to 11.58, "22" to 13.10, "23" to 14.30, "24" to 12.78,
        "25" to 12.22, "26" to 13.74, "27" to 12.38, "28" to 13.90, "29" to 12.14,
        "3" to 12.86, "30" to 13.66, "31" to 11.82, "32" to 13.34, "33" to 11.50,
        "34" to 13.02, "35" to 14.22, "36" to 12.70, "4" to 14.38, "5" to 13.18,
        "6" to 11.66, "7" to 13.50, "8" to 11.98, "9" to 13.82
    )

    fun getVideoPath(fileName: String): String {
        val hdDir = ResourceManager.hdDir(context)
        return File(hdDir, "$fileName.mp4").absolutePath
    }

    /**
     * Unknown numbers fall back to 8.0 s, and to 12.0 s for durations below.
     */
    fun getMarker(num: String): Double = markers[num] ?: 8.0
    fun getDuration(num: String): Double = durations[num] ?: 12.0

    /**
     * Returns segment durations (in microseconds) for sequencing.
     * 1) Drop A desde su marker hasta el final
     * 2) Base completo
     * 3) Loop de corrida (base)
     * 4) Drop B desde el origen hasta (marker + 0.02s)
     */
    fun getSegmentDurations(fromNum: String, toNum: String): LongArray {
        val markerA = getMarker(fromNum)
        val markerB = getMarker(toNum)
        val durFrom = getDuration(fromNum)
        val durBase = getDuration("base")
        // For 7 to 8: (13.50 - 8.98) s = 4520000 µs, 3040000 twice for base, then (7.46 + 0.02) s
        // = 7480000 µs. The toLong() truncation can drop one microsecond from floating-point
        // error.
        return longArrayOf(
            ((durFrom - markerA) * 1_000_000).toLong(),              // Drop A desde marker hasta el final
            (durBase * 1_000_000).toLong(),                          // Base complete
            (durBase * 1_000_000).toLong(),                          // Base loop
            ((markerB + 0.02) * 1_000_000).toLong()                  // Drop B hasta (marker + 0.02s)
        )
    }
}
