/*
 * Maps each roulette sector to a stop time and builds Media3 media items for video files in the
 * directory that ResourceManager.hdDir returns.
 */
package com.alrovo.animalitos.controllers

import android.content.Context
import androidx.media3.common.MediaItem
import java.io.File

object RouletteResources {

    // Sector -> stop time in milliseconds
    val stopMs: Map<String, Long> = mapOf(
        "0" to 9460, "00" to 7940, "1" to 8020, "2" to 9540, "3" to 8340, "4" to 9860,
        "5" to 8660, "6" to 7140, "7" to 8980, "8" to 7460, "9" to 9300, "10" to 7780,
        "11" to 9060, "12" to 7540, "13" to 8100, "14" to 9620, "15" to 8420, "16" to 9940,
        "17" to 8740, "18" to 7220, "19" to 7380, "20" to 8700, "21" to 7060, "22" to 8580,
        "23" to 9780, "24" to 8260, "25" to 7700, "26" to 9220, "27" to 7860, "28" to 9380,
        "29" to 7620, "30" to 9140, "31" to 7300, "32" to 8820, "33" to 6980, "34" to 8500,
        "35" to 9700, "36" to 8180
    )

    /**
     * File.toURI gives a file: URI string, so the player reads base.mp4 from local storage.
     */
    fun baseMediaItem(context: Context): MediaItem =
        MediaItem.fromUri(File(ResourceManager.hdDir(context), "base.mp4").toURI().toString())

    /**
     * The sector text is used as given, so "00" yields drop_00.mp4; it is not checked against the
     * stopMs keys.
     */
    fun mediaItemForSector(context: Context, sector: String): MediaItem =
        MediaItem.fromUri(File(ResourceManager.hdDir(context), "drop_$sector.mp4").toURI().toString())

    fun getVideoPath(context: Context) {
    }
}
