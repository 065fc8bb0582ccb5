package com.alrovo.animalitos.controllers

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import kotlin.math.max

/**
 * Timer TextView-based:
 *  - m1/m2: minutes (2 chars)
 *  - s1/s2: seconds (2 chars)
 *  - barView: scaleX shrinks linearly from 1.0 to 0.0
 *  - onFinished: optional callback when the countdown reaches zero.
 *  - onFiveSecondsLeft: optional hint when timer hits 5s.
 */
class Timer(
    private val m1: TextView,
    private val m2: TextView,
    private val s1: TextView,
    private val s2: TextView,
    private val barView: View,
    totalMillis: Long,
    private val onFinished: (() -> Unit)? = null,
    private val onFiveSecondsLeft: (() -> Unit)? = null
) {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var fiveSecondsTriggered = false

    // Monotonic timeline (won't jump with system clock changes)
    private val linear = LinearInterpolator()
    /**
     * Anchored on uptimeMillis so a wall clock change cannot shift the end; negative durations
     * clamp to 0, which finishes on the first tick.
     */
    private var endAtUptimeMs = SystemClock.uptimeMillis() + max(0L, totalMillis)
    private var totalDurationMs = max(0L, totalMillis)

    // Last rendered second, so texts are only redrawn when it changes
    private var lastShownSec = Long.MIN_VALUE

    fun start(totalMillis: Long? = null) {
        // A second start() while running is ignored, so the new duration is not applied; call
        // cancel() first to restart.
        if (running) return
        running = true
        fiveSecondsTriggered = false

        // Reset scale to full-linear from 1.0 -> 0.0
        barView.apply {
            // Pivot 0 makes the bar shrink toward its left edge instead of the centre.
            pivotX = 0f
            scaleX = 1f
            animate().cancel()
        }

        // If caller provides a new duration, re-anchor the timeline
        if (totalMillis != null) {
            totalDurationMs = max(0L, totalMillis)
            // Without an argument the end stays where the constructor set it, so time spent before
            // start() already counts down.
            endAtUptimeMs = SystemClock.uptimeMillis() + totalDurationMs
        }

        val now = SystemClock.uptimeMillis()

        // Compute the same numbers tick() would, so we can initialize scale accurately
        val remainingInitialMs = (endAtUptimeMs - now).coerceAtLeast(0L)
        // Ceiling division: 4001 ms shows 5 s and 1 ms shows 1 s; only exactly 0 ms shows 00.
        val remainingInitialSec = ((remainingInitialMs + 999L) / 1000L)

        // Align first tick to next whole-second boundary
        val firstTickAt = ((now / 1000) + 1) * 1000

        // Inicializa la barra con una animación de como máximo un segundo
        val initialAnimMs = remainingInitialMs.coerceAtMost(1000L)
        // The bar animates at most one second toward its current ratio, so the first frame matches
        // what tick() would draw.
        render(remainingInitialSec, remainingInitialMs, initialAnimMs)

        // IMPORTANTE: evita cambio de texto en el primer tick posterior al start()
        lastShownSec = remainingInitialSec

        // Clears any tick still queued from an earlier run so two ticks never loop at once.
        handler.removeCallbacks(tick)
        // uptimeMillis and postAtTime share a clock; with now = 12345 the first tick runs at
        // 13000.
        handler.postAtTime(tick, firstTickAt)
    }

    fun cancel() {
        running = false
        handler.removeCallbacks(tick)
    }

    private val tick = object : Runnable {
        override fun run() {
            // A tick already dequeued when cancel() runs stops here instead of rescheduling.
            if (!running) return

            val now = SystemClock.uptimeMillis()
            val remainingMs = (endAtUptimeMs - now).coerceAtLeast(0L)

            // Avoid flicker/skips: compute display seconds from ceil
            val remainingSecDisplay = ((remainingMs + 999L) / 1000L)

            // Align the *next* tick so it happens exactly on second boundary
            val nextAt = ((now / 1000) + 1) * 1000
            // The bar animates until the next tick, so scale moves continuously between second
            // steps.
            val msToNext = (nextAt - now).coerceAtLeast(0L)

            // Update texts + bar (bar still continuous/smooth)
            if (remainingSecDisplay != lastShownSec) {
                render(remainingSecDisplay, remainingMs, msToNext)
                lastShownSec = remainingSecDisplay
            }

            // Hint at 5 seconds left
            if (!fiveSecondsTriggered && remainingSecDisplay == 5L) {
                fiveSecondsTriggered = true
                onFiveSecondsLeft?.invoke()
            }

            // remainingMs is clamped at 0, so this fires once and stops scheduling.
            if (remainingMs == 0L) {
                running = false
                onFinished?.invoke()
                return
            }

            // Schedule exactly at the next second boundary
            handler.postAtTime(this, nextAt)
        }
    }

    /**
     * Draws time and animates bar.
     * - bar uses REMAINING TIME relativo al total:  remainingMs/totalDurationMs
     * - animDurationMs: how long the bar animates towards the new scale
     */
    private fun render(remainingSec: Long, remainingMs: Long, animDurationMs: Long) {
        // Clamp minutes to 99 so they fit in two digits
        val minutes = (remainingSec / 60L).coerceAtMost(99L)
        // Above 99 minutes the minutes stay 99 while seconds keep cycling.
        val seconds = (remainingSec % 60L).coerceIn(0L, 59L)

        val mStr = String.format("%02d", minutes)
        val sStr = String.format("%02d", seconds)

        // Texts
        m1.text = mStr[0].toString()
        m2.text = mStr[1].toString()
        s1.text = sStr[0].toString()
        s2.text = sStr[1].toString()

        // Bar linear scale: remainingRel = remainingMs / totalDurationMs  (clamped [0,1])
        val remainingRel = if (totalDurationMs > 0) {
            (remainingMs.toFloat() / totalDurationMs.toFloat()).coerceIn(0f, 1f)
        } else 0f

        // Each new animate() replaces the running one from the current scale, so the bar never
        // jumps.
        barView.animate()
            .scaleX(remainingRel)
            .setDuration(animDurationMs)
            .setInterpolator(linear)
            .start()
    }
}
