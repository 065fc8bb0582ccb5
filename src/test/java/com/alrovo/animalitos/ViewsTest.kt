/*
 * Robolectric tests for the roulette and timer views, with Host started once per test instance and
 * stopped after each test. The roulette tests copy the stub videos into ResourceManager.hdDir,
 * spin with an end callback and wait up to 60 seconds for it. The timer test samples the seconds
 * digit's color through an 8-second countdown.
 */
package com.alrovo.animalitos

import android.app.Activity
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovo.animalitos.controllers.ResourceManager
import com.alrovo.animalitos.controllers.RoulettePlayerHolder
import com.alrovo.animalitos.views.RouletteView
import com.alrovo.animalitos.views.TimerView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * Views built in these tests get the app theme from this wrapper.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Animalitos)

    init {
        Host.start()
        Host.framesFollowClock()
    }

    @After
    fun stop() = Host.stop()

    @Test
    fun spinAskedWhileOneRunsIsIgnored() {
        // RouletteView can only play once the stub videos sit in the HD directory.
        File("stubs/video").copyRecursively(ResourceManager.hdDir(context))
        val roulette = RouletteView(context).apply { setupExo(LinearLayout(context), "7") }
        var ended = 0
        var ignored = 0

        roulette.spinTo("9") { ended++ }
        // Asked while "9" still plays, so this callback must never run.
        roulette.spinTo("12") { ignored++ }
        Host.runUntil(60_000) { ended > 0 }

        // Comparing pairs checks both counters in one assertion.
        assertEquals(1 to 0, ended to ignored)
        assertFalse(roulette.isPlaying)
    }

    @Test
    fun closedScreensRouletteNoLongerHearsTheSharedPlayer() {
        File("stubs/video").copyRecursively(ResourceManager.hdDir(context))
        // The shared player is set up before any view attaches to it.
        runBlocking { RoulettePlayerHolder.init(context, "7") }
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val closed = RouletteView(context).apply { setupExo(LinearLayout(context), "7") }
        screen.get().setContentView(closed)
        var closedEnds = 0
        closed.spinTo("9") { closedEnds++ }
        Host.runUntil(60_000) { closedEnds > 0 }
        // After this, the closed view's callback must stay at 1 while the new view uses the shared
        // player.
        screen.pause().stop().destroy()

        var ends = 0
        RouletteView(context).apply { setupExo(LinearLayout(context), "9") }.spinTo("12") { ends++ }
        Host.runUntil(60_000) { ends > 0 }

        assertEquals(1 to 1, closedEnds to ends)
    }

    @Test
    fun countdownBlinksFromFiveSecondsAndEndsOnce() {
        val timerView = TimerView(context)
        var ends = 0
        val timer = timerView.setupTimer(FrameLayout(context), 8_000) { ends++ }
        val seconds = timerView.findViewById<TextView>(R.id.timer_s2)
        timer.start()

        val colors = mutableSetOf<Int>()
        // The predicate returns false, so each run lasts its whole span: at 2.8 s, 5.2 s remain
        // and the digit is still white.
        Host.runUntil(2_800) { colors += seconds.currentTextColor; false }
        assertEquals(setOf(Color.WHITE), colors)
        // At 4.8 s, 3.2 s remain, inside the last five, so blinking adds other colors.
        Host.runUntil(2_000) { colors += seconds.currentTextColor; false }
        assertTrue(colors.size > 1)
        // By 9.8 s the 8 s countdown has passed, and its end callback ran exactly once.
        Host.runUntil(5_000)
        assertEquals(1, ends)
        assertEquals("0", seconds.text)
        assertEquals(Color.WHITE, seconds.currentTextColor)
    }
}
