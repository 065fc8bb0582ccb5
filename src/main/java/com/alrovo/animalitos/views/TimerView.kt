/*
 * Shows a minutes-and-seconds readout from five text views and passes the four digit views, with a
 * caller's progress bar and duration, to a Timer built in setupTimer. The Timer's callbacks lead
 * back here: one starts a looping color blink, and the finish callback runs onEnd, then stops the
 * blink. blinkAnimator is the shared state linking blink and stopBlink.
 */
package com.alrovo.animalitos.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovo.animalitos.R
import com.alrovo.animalitos.controllers.Timer

class TimerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val minutesTens: TextView
    private val minutesUnits: TextView
    private val secondsTens: TextView
    private val secondsUnits: TextView
    private val divider: TextView
    /**
     * Non-null while a blink runs. blink checks it to avoid starting a second animator, and
     * stopBlink clears it.
     */
    private var blinkAnimator: ValueAnimator? = null
    private var baseTextColor: Int = Color.WHITE

    init {
        // Must come before the findViewById calls, which look up children of this inflated layout.
        inflate(context, R.layout.timer_view, this)
        minutesTens = findViewById(R.id.timer_m1)
        minutesUnits = findViewById(R.id.timer_m2)
        secondsTens = findViewById(R.id.timer_s1)
        secondsUnits = findViewById(R.id.timer_s2)
        divider = findViewById(R.id.timer_divider)
    }

    fun setupTimer(progressBar: FrameLayout, totalMillis: Long, onEnd: () -> Unit): Timer {
        return Timer(
            m1 = minutesTens,
            m2 = minutesUnits,
            s1 = secondsTens,
            s2 = secondsUnits,
            barView = progressBar,
            totalMillis = totalMillis,
            onFinished = {
                onEnd()
                stopBlink()
            },
            onFiveSecondsLeft = { blink() }
        )
    }


    fun blink() {
        if (blinkAnimator != null) return
        // With REVERSE and a 500 ms duration, one trip to the warning color and back takes 1000
        // ms.
        val colors = intArrayOf(baseTextColor, Color.rgb(172, 36, 23))
        blinkAnimator = ValueAnimator.ofArgb(*colors).apply {
            duration = 500
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val color = animator.animatedValue as Int
                // Each frame recolors all five views, divider included, so they blink in step.
                listOf(minutesTens, minutesUnits, secondsTens, secondsUnits, divider)
                    .forEach { it.setTextColor(color) }
            }
            start()
        }
    }


    private fun stopBlink() {
        blinkAnimator?.cancel()
        blinkAnimator = null

        val views = listOf(
            minutesTens,
            minutesUnits,
            secondsTens,
            secondsUnits,
            divider
        )

        // Runs even when no blink was started, so the colors are reset either way.
        views.forEach { it.setTextColor(baseTextColor) }
    }

}
