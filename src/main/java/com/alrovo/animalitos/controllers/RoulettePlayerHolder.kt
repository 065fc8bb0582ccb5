/*
 * Holds one process-wide, muted ExoPlayer for the roulette video. init builds it only when none
 * exists, loads the media for the previous result and leaves it paused at that result's marker.
 * attachTo binds it to a view, and release frees it so a later init can build a new one.
 */
package com.alrovo.animalitos.controllers

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

object RoulettePlayerHolder {
    var player: ExoPlayer? = null
        private set

    suspend fun init(appContext: Context, prevResult: String) {
        if (player != null) return
        val ctx = appContext.applicationContext
        val seq = VideoSequencer(appContext)

        val mediaItem = RouletteResources.mediaItemForSector(appContext, prevResult)
        // The marker is multiplied by 1000 to get milliseconds, so 2.5 seeks to 2500 ms.
        val startMs = (seq.getMarker(prevResult) * 1000).toLong()

        player = ExoPlayer.Builder(ctx).build().apply {
            repeatMode = Player.REPEAT_MODE_OFF
            volume = 0f
            playWhenReady = false
            setMediaItem(mediaItem)
            prepare()
            seekTo(startMs)
        }
    }

    /** Attaches the shared player to [playerView] and returns it. */
    fun attachTo(playerView: PlayerView): ExoPlayer? {
        playerView.player = player
        return player
    }

    fun release() {
        player?.release()
        player = null
    }
}
