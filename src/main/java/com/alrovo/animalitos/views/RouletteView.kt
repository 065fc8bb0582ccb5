/*
 * Plays a roulette spin as one video built from four clips: the drop clip of the current result
 * from its marker onward, two passes of the base clip, and the drop clip of the target up to its
 * marker. setupExo must run before spinTo; it binds the shared player from RoulettePlayerHolder,
 * or a new muted one, and attaches two listeners. The first rendered frame fades out the fallback
 * panel. The ENDED state clears isPlaying and calls the spin's callback. currentResult carries one
 * spin's end position into the next.
 */
package com.alrovo.animalitos.views

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView

import com.alrovo.animalitos.R
import com.alrovo.animalitos.controllers.RoulettePlayerHolder
import com.alrovo.animalitos.controllers.VideoSequencer

class RouletteView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var exo: ExoPlayer? = null
    private val sequencer = VideoSequencer(context)
    private val mediaSourceFactory = DefaultMediaSourceFactory(context)
    /**
     * Starting result until setupExo runs; setupExo and each spinTo overwrite it.
     */
    private var currentResult = "0"
    private var onEndCallback: () -> Unit = {}
    private var fallback: LinearLayout? = null
    private val playerViewExo: PlayerView
    /**
     * Set once the first frame renders; nothing in this class clears it.
     */
    var isVideoReady = false
    /**
     * Blocks overlapping spins; only endListener clears it, on ENDED.
     */
    var isPlaying = false

    val listener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // Without a fallback panel, the first frame does not mark the video ready.
            val panel = fallback ?: return
            isVideoReady = true
            panel.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction { panel.visibility = GONE }
                .start()
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.roulette_view, this, true)
        playerViewExo = findViewById(R.id.roulette_player)
    }

    fun setupExo(fallback: LinearLayout, currentResult: String) {
        // Detaching from any earlier player first keeps the listeners from being registered twice
        // when the view is rebound.
        releaseExo()
        val shared = RoulettePlayerHolder.player
        this.fallback = fallback

        this.exo = if (shared != null) {
            playerViewExo.player = shared
            shared
        } else {
            ExoPlayer.Builder(context.applicationContext).build().also { p ->
                playerViewExo.player = p
                p.volume = 0f
                p.repeatMode = ExoPlayer.REPEAT_MODE_OFF
                p.playWhenReady = false
            }
        }

        this.currentResult = currentResult
        this.exo?.addListener(endListener)
        this.exo?.addListener(listener)
    }

    /**
     * Takes this view's listeners off its player, and releases the player when this view built
     * it; the shared one stays with RoulettePlayerHolder.
     */
    private fun releaseExo() {
        exo?.removeListener(endListener)
        exo?.removeListener(listener)
        if (exo !== RoulettePlayerHolder.player) exo?.release()
        exo = null
    }

    override fun onDetachedFromWindow() {
        releaseExo()
        super.onDetachedFromWindow()
    }

    val endListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                isPlaying = false
                onEndCallback()
            }
        }
    }

    fun spinTo(targetNum: String, onEnd: () -> Unit = {}) {
        // A call made during a running spin is dropped, and its onEnd never runs.
        if(isPlaying) return else isPlaying = true
        val from = currentResult
        val to = targetNum

        onEndCallback = onEnd
        // Updated before playback, so the next spin starts from this target.
        currentResult = to

        val times = sequencer.getSegmentDurations(from, to)
        // Markers are in seconds; for example, a marker of 2.5 becomes 2,500,000 µs for
        // ClippingMediaSource.
        val dropStartUs = (sequencer.getMarker(from) * 1_000_000).toLong()
        val dropEndUs = (sequencer.getMarker(to) * 1_000_000).toLong()

        val centerFromPath = sequencer.getVideoPath("drop_$from")
        val centerToPath = sequencer.getVideoPath("drop_$to")
        val basePath = sequencer.getVideoPath("base")

        val firstSegment = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse("file://$centerFromPath")))
        val clipped = ClippingMediaSource(firstSegment, dropStartUs, C.TIME_END_OF_SOURCE)

        // A separate MediaSource is built for each base pass, since one instance cannot appear
        // twice in a concatenation.
        val base1 = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse("file://$basePath")))
        val base2 = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse("file://$basePath")))

        val mediaSourceLast = mediaSourceFactory.createMediaSource(
            MediaItem.fromUri(Uri.parse("file://$centerToPath"))
        )
        // The last clip runs 20 ms past the target marker: a marker of 1.0 s ends it at 1,020,000
        // µs.
        val trimmedLast = ClippingMediaSource(mediaSourceLast, 0L, dropEndUs+20_000)

        // times supplies each piece's placeholder duration in milliseconds, in this order, so it
        // must hold at least four entries.
        val finalSource: MediaSource = ConcatenatingMediaSource2.Builder()
            .add(clipped, times[0])   // drop_prev
            .add(base1, times[1])     // base
            .add(base2, times[2])     // base
            .add(trimmedLast, times[3]) // drop_target
            .build()

        // With playWhenReady set after prepare, the spin starts once the concatenated source is
        // ready, and endListener reports its end.
        exo?.setMediaSource(finalSource)
        exo?.prepare()
        exo?.playWhenReady = true
    }

    companion object {
        private const val TAG = "ROULETTE_VIEW"
    }
}
