/*
 * Plays one full round from the launcher, with the server paying or not by its payEvery setting.
 * playOneRound waits through the splash into the main screen, then runs time until the draw number
 * changes. Finally it fetches the current data from the server, so the screen can be compared with
 * the round just drawn. One test checks a plain round ending with no popup. The other samples the
 * jackpots on every step to catch the count-up reaching the won sum.
 */
package com.alrovo.animalitos

import android.view.View
import com.alrovo.animalitos.http.HTTP
import com.alrovo.animalitos.http.serializations.CurrentDataResponse
import com.alrovo.animalitos.utils.MoneyFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoundLoopTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = Host.stop()

    /** Starts the app into its main screen and lets one round run to the next draw's countdown. */
    private fun playOneRound(sample: (MainActivity) -> Unit = {}): Pair<MainActivity, CurrentDataResponse> {
        val splash = Host.launch()
        // The splash has two minutes of device time to finish.
        Host.runUntil(120_000) { splash.get().isFinishing }
        val main = Host.follow(MainActivity::class.java).get()
        val draw = Host.text(main.window.decorView, R.id.tir)
        // sample runs on every step, so values shown only briefly, such as the count-up passing a
        // sum, are caught.
        assertTrue(Host.runUntil(200_000) { sample(main); Host.text(main.window.decorView, R.id.tir) != draw })
        // Fetched after the change, so tir is the draw just made and nextTir the one now counted
        // down to.
        return main to runBlocking { HTTP.safeFetchCurrentData(app) }
    }

    /**
     * Looks up the string resource named animal_<result>, e.g. animal_5, by name.
     */
    private fun animal(result: String) =
        app.getString(app.resources.getIdentifier("animal_$result", "string", app.packageName))

    @Test
    fun roundEndsInASpinThenNewHistoryDrawNumberAndCountdown() {
        Host.start { payEvery = 1_000 }
        val (main, data) = playOneRound()

        assertEquals("#${data.nextTir}", Host.text(main.window.decorView, R.id.tir))
        assertEquals("#${data.tir} ${animal(data.result)}", Host.history(main).first())
        assertEquals(3, Host.history(main).size)
        // Both sides are zero-padded mmss, so the string comparison orders like the time. Above
        // "0020" means a fresh countdown has begun.
        assertTrue(Host.countdown(main) > "0020")
        assertFalse(main.findViewById<View>(R.id.jackpot_popup).isShown)
    }

    @Test
    fun payingRoundCountsTheJackpotToItsSumAndShowsThePopup() {
        Host.start { payEvery = 1 }
        val seen = mutableSetOf<String>()
        val (main, data) = playOneRound { seen += Host.jackpots(it) }

        // single throws unless exactly one jackpot carries a won sum.
        val won = data.jackpotsList().single { it.jackpotSum != null }
        val sum = MoneyFormatter.format(won.jackpotSum!!, 2, "$")
        // The sum is formatted as the screen formats it, 2 decimals with "$".
        assertTrue(seen.contains("Jackpot ${won.type} $sum"))
        assertTrue(main.findViewById<View>(R.id.jackpot_popup).isShown)
        assertEquals(sum, Host.text(main.window.decorView, R.id.jackpot_popup_text))
        assertEquals(listOf("#${won.receipt}"), Host.receipts(main))
    }
}
