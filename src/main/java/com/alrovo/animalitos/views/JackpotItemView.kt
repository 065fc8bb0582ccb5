/*
 * Shows a jackpot's title and an amount that counts up toward each new value. setData renders the
 * title and converts the target to whole minor units. It then either jumps straight to a lower
 * value or hands the climb to animateMinor, whose ValueAnimator updates currentMinor and the text
 * on each frame. currentMinor is shared state: it is where the next count starts, so a later
 * setData continues from the figure on screen. enableSoloLayout and disableSoloLayout switch
 * between a stacked, centered layout and a side-by-side one with smaller text.
 */
package com.alrovo.animalitos.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovo.animalitos.R
import com.alrovo.animalitos.http.serializations.Jackpot
import com.alrovo.animalitos.http.serializations.JackpotType
import com.alrovo.animalitos.utils.MoneyFormatter
import kotlin.math.pow
import kotlin.math.roundToLong

class JackpotItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private lateinit var jackpotContainer: LinearLayout
    private lateinit var jackpotName: TextView
    private lateinit var jackpotValue: TextView

    private var data: Jackpot? = null
    private var isSoloLayout: Boolean = false

    /**
     * The amount last shown, in minor units. It is the start point for the next count.
     */
    private var currentMinor: Long = 0L
    private var animator: ValueAnimator? = null

    private val animHandler = Handler(Looper.getMainLooper())
    private var stepRunnable: Runnable? = null

    init {
        LinearLayout.inflate(context, R.layout.jackpot_item, this)
        jackpotContainer = findViewById(R.id.jackpot_item_container)
        jackpotName = findViewById(R.id.jackpot_item_name)
        jackpotValue = findViewById(R.id.jackpot_item_value)
    }

    /**
     * durationMs defaults to two minutes. While ignoreJackpotSum is true, jackpotSum is never
     * used, even when it is present.
     */
    fun setData(data: Jackpot, durationMs: Long = 120_000, ignoreJackpotSum: Boolean = true) {
        val oldData = this.data
        this.data = data

        render(data)

        // Amounts are handled in minor units (value * 10^precision)
        val scale = 10.0.pow(data.precision)
        val sum = data.jackpotSum
        val newValueDouble = if (!ignoreJackpotSum && sum != null) sum else data.value
        // Example: a value of 1234.567 with precision 2 gives a scale of 100 and a targetMinor of
        // 123457, which is 1234.57 when divided back.
        val targetMinor = (newValueDouble * scale).roundToLong()

        // The first setData on this view counts up from zero. Later calls start from currentMinor,
        // which may be a mid-animation figure.
        val startMinor =  if (oldData == null) 0L else currentMinor
        // A lower target is never animated downward. Example: showing 150.00 and receiving 120.00
        // cancels the count and shows 120.00 at once.
        if (startMinor > targetMinor) {
            animator?.cancel()
            // This must come after cancel, because cancel runs the old animator's end listener,
            // which writes that animator's own target into currentMinor.
            currentMinor = targetMinor
            jackpotValue.text = formatValue(
                value = newValueDouble,
                currencySymbol = data.currencySymbol,
                precision = data.precision
            )
            return
        }

        animateMinor(
            startMinor = startMinor,
            targetMinor = targetMinor,
            precision = data.precision,
            currencySymbol = data.currencySymbol,
            durationMs = durationMs
        )
    }

    fun enableSoloLayout() {
        isSoloLayout = true

        jackpotContainer.orientation = VERTICAL

        jackpotName.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        jackpotName.textAlignment = View.TEXT_ALIGNMENT_CENTER
        // These sizes are raw pixels, so they do not scale with screen density or the user's
        // font-size setting.
        jackpotName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)

        jackpotValue.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        jackpotValue.textAlignment = View.TEXT_ALIGNMENT_CENTER
        jackpotValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
    }

    fun disableSoloLayout() {
        isSoloLayout = false

        jackpotContainer.orientation = HORIZONTAL

        jackpotName.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        jackpotName.textAlignment = View.TEXT_ALIGNMENT_INHERIT

        jackpotValue.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        jackpotValue.textAlignment = View.TEXT_ALIGNMENT_INHERIT

        jackpotName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)
        jackpotValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
    }

    private fun render(newData: Jackpot) {
        val title = "Jackpot ${getTitle(newData.type)}"
        // In solo layout the larger sizes set by enableSoloLayout are kept. Otherwise each render
        // restores the 18 px and 28 px sizes.
        if (!isSoloLayout) {
            jackpotName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)
            jackpotValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        }
        jackpotName.text = title
    }

    private fun formatValue(value: Double, currencySymbol: String, precision: Int): String =
        MoneyFormatter.format(value, precision, currencySymbol)

    private fun getTitle(type: JackpotType): String = when (type) {
        JackpotType.BIG -> context.getString(R.string.jackpot_big)
        JackpotType.MEGA -> context.getString(R.string.jackpot_mega)
        JackpotType.SUPER -> context.getString(R.string.jackpot_super)
        JackpotType.UNKNOWN -> "UNKNOWN"
    }

    private fun animateMinor(
        startMinor: Long,
        targetMinor: Long,
        precision: Int,
        currencySymbol: String,
        durationMs: Long
    ) {
        // Cancelling a running animator also calls its onAnimationEnd, which writes the old target
        // into currentMinor and the text. The assignment and render below then reset both to
        // startMinor.
        animator?.cancel()
        stepRunnable?.let(animHandler::removeCallbacks)
        stepRunnable = null

        val scale = 10.0.pow(precision)

        currentMinor = startMinor
        renderMinor(currentMinor, scale, currencySymbol, precision)

        // When the values are equal, or the duration is zero or negative, no animator is created
        // and the target is shown at once.
        if (startMinor == targetMinor || durationMs <= 0L) {
            currentMinor = targetMinor
            renderMinor(currentMinor, scale, currencySymbol, precision)
            return
        }

        val a = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener {
                val t = it.animatedFraction
                // The value is linear in time. Example: counting from 100 to 200 minor units over
                // 120 s, at t = 0.25 (30 s) the value is 125.
                val interpolated = startMinor + (targetMinor - startMinor) * t
                val m = interpolated.roundToLong()
                // The text is redrawn only when the rounded minor value changes, not on every
                // animation frame.
                if (m != currentMinor) {
                    currentMinor = m
                    renderMinor(currentMinor, scale, currencySymbol, precision)
                }
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                // This also runs when the animator is cancelled, so a cancelled count still ends
                // by showing this animator's full target.
                override fun onAnimationEnd(animation: Animator) {
                    currentMinor = targetMinor
                    renderMinor(currentMinor, scale, currencySymbol, precision)
                }
            })
        }

        animator = a
        a.start()
    }

    // A count still running when the view leaves the window is stopped with it.
    override fun onDetachedFromWindow() {
        // Because cancel triggers onAnimationEnd, the text and currentMinor jump to the target
        // here instead of freezing mid-count.
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    private fun renderMinor(minor: Long, scale: Double, currencySymbol: String, precision: Int) {
        // Example: a minor value of 123457 with a scale of 100 gives 1234.57, which is then passed
        // to MoneyFormatter.
        val value = minor / scale
        jackpotValue.text = formatValue(value, currencySymbol, precision)
    }
}
