/*
 * Shows a jackpot popup: a muted video from the app's raw resources plays once, and the formatted
 * amount and a row of id chips fade in while it plays. The view hides itself when the clip ends.
 * The ExoPlayer is built and prepared at construction, and each show() call plays it. It is
 * released on detach, after which show() and prepare() do nothing. Each show() attaches its own
 * listener, which reports the end to that caller at most once, on the view's message queue.
 */
package com.alrovo.animalitos.views

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.alrovo.animalitos.R
import com.alrovo.animalitos.utils.MoneyFormatter

import java.util.concurrent.atomic.AtomicBoolean

class JackpotPopupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val playerViewExo: PlayerView
    /**
     * Null after detach; show() and prepare() check it first and return when it is null.
     */
    private var exo: ExoPlayer? = null
    /**
     * Kept so onDetachedFromWindow can remove the construction-time listener before releasing the
     * player.
     */
    private var playerListener: Player.Listener? = null
    private val textView: TextView
    private val idsLayout: LinearLayout

    /**
     * Formatting settings passed to MoneyFormatter on each show(); the setters affect only later
     * calls.
     */
    private var precision = 2
    private var symbol = "$"

    init {
        LayoutInflater.from(context).inflate(R.layout.jackpot_popup, this, true)
        // Starts hidden; show() makes it visible, and hide() or the clip's end hides it again.
        visibility = GONE

        playerViewExo = findViewById(R.id.jackpot_popup_player)
        textView = findViewById(R.id.jackpot_popup_text)
        idsLayout = findViewById(R.id.jackpot_ids)
        // Text and chips start transparent so they appear only through startFadeIns.
        textView.alpha = 0f
        idsLayout.alpha = 0f

        setupExo()
    }

    private fun setupExo() {
        val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.jp}")
        val player = ExoPlayer.Builder(context).build()
        playerViewExo.player = player
        player.setMediaItem(MediaItem.fromUri(uri))
        // Muted and not auto-playing: playback begins only when show() calls play().
        player.volume = 0f
        player.repeatMode = Player.REPEAT_MODE_OFF
        player.playWhenReady = false

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // This listener lives as long as the player and hides the popup at every clip end,
                // whether or not a show() listener is attached.
                if (playbackState == Player.STATE_ENDED) hide()
            }
            // The media is dropped and the view unbound here; prepare() checks mediaItemCount to
            // restore both.
            override fun onPlayerError(error: PlaybackException) {
                hide()
                player.stop()
                player.clearMediaItems()
                playerViewExo.player = null
            }
        }
        player.addListener(listener)
        playerListener = listener
        exo = player
        prepare()
    }

    /**
     * Reloads the raw clip if an error cleared it, rebinds the view, then prepares the player.
     */
    fun prepare() {
        val p = exo ?: return
        if (p.mediaItemCount == 0) {
            val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.jp}")
            p.setMediaItem(MediaItem.fromUri(uri))
            playerViewExo.player = p
        }
        p.prepare()
    }

    /**
     * compareAndSet lets only the first of the end paths (already ended at show time, ENDED state,
     * or error) run onEnd; post() queues it on the view's message queue.
     */
    private fun fireEndOnce(endFired: AtomicBoolean, onEnd: () -> Unit) {
        if (endFired.compareAndSet(false, true)) {
            post(onEnd)
        }
    }

    fun show(value: Double, onEnd: () -> Unit = {}) {
        val p = exo ?: return
        visibility = VISIBLE

        textView.text = MoneyFormatter.format(value, precision,symbol)

        p.repeatMode = Player.REPEAT_MODE_OFF

        val endFired = AtomicBoolean(false)
        // If the previous run left the player in ENDED, onEnd fires right away and the player
        // rewinds before playing again.
        if (p.playbackState == Player.STATE_ENDED) {
            fireEndOnce(endFired, onEnd)
            p.seekTo(0)
        }

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        // READY with playWhenReady set means play() is in effect, so the fade
                        // starts; onIsPlayingChanged can also trigger it, and startFadeIns resets
                        // alpha each time.
                        if (p.playWhenReady) startFadeIns()
                    }
                    Player.STATE_ENDED -> {
                        // Rewinds and pauses so the next show() starts from the beginning, then
                        // removes this per-call listener.
                        fireEndOnce(endFired, onEnd)
                        p.seekTo(0)
                        p.playWhenReady = false
                        p.removeListener(this)
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) startFadeIns()
            }

            override fun onPlayerError(error: PlaybackException) {
                fireEndOnce(endFired, onEnd)
                p.removeListener(this)
            }
        })

        p.prepare()
        p.play()
    }

    /**
     * Each view fades in over 500 ms after a 500 ms delay, so both are fully visible 1 s after the
     * call.
     */
    private fun startFadeIns() {
        textView.alpha = 0f
        idsLayout.alpha = 0f
        textView.animate().alpha(1f).setStartDelay(500).setDuration(500).start()
        idsLayout.animate().alpha(1f).setStartDelay(500).setDuration(500).start()

    }

    fun setPrecision(precision: Int) {
        this.precision = precision
    }


    fun setSymbol(symbol: String) {
        this.symbol = symbol
    }

    /**
     * Replaces all chips with one per id, in the set's iteration order; for example, {3, 7} gives
     * "#3" and "#7". Weight 1 spreads the chips evenly, and the text size is in raw pixels.
     */
    fun setIds(ids: Set<Int>) {
        clearIds()
        for (id in ids) {
            val chip = TextView(context).apply {
                text = "#$id"
                setTextColor(resources.getColor(R.color.black, null))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    weight = 1f
                    setMargins(0, 0, 4, 0) // espacio entre chips

                }
                gravity = Gravity.CENTER
            }
            idsLayout.addView(chip)
        }
    }


    /**
     * Leaves the player untouched; only the view, the text fade and the chips are reset, so setIds
     * is needed again before the next show().
     */
    fun hide() {
        visibility = GONE
        textView.alpha = 0f
        clearIds()
    }

    private fun clearIds() {
        // Alpha is reset here too, so new chips stay invisible until the next fade.
        idsLayout.alpha = 0f
        idsLayout.removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playerListener?.let { exo?.removeListener(it) }
        // After this, exo is null, and show() and prepare() become no-ops; setupExo runs only in
        // init, so reattaching does not create a new player.
        exo?.release()
        playerListener = null
        exo = null
    }
}
