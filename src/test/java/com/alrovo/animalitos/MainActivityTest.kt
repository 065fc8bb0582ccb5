/*
 * Checks what MainActivity shows for a round put straight into CurrentDataStore, without going
 * through the splash. Each test builds a response with round(), opens the activity by an explicit
 * intent, and reads the device line, draw number, history, countdown and jackpots through Host.
 * Some tests drive their own JackpotsController on the panel's views to check layouts, the
 * fallback and won sums. Host.start before and Host.stop after each test give every test a fresh
 * server and no leftover activities.
 */
package com.alrovo.animalitos

import android.content.Intent
import android.widget.LinearLayout
import com.alrovo.animalitos.controllers.CurrentDataStore
import com.alrovo.animalitos.controllers.JackpotsController
import com.alrovo.animalitos.http.serializations.CurrentDataResponse
import com.alrovo.animalitos.http.serializations.Jackpot
import com.alrovo.animalitos.http.serializations.JackpotType
import com.alrovo.animalitos.http.serializations.LastEvent
import com.alrovo.animalitos.utils.DeviceIdentification
import com.alrovo.animalitos.views.LeftPanelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        Host.start()
    }

    @After
    fun stop() = Host.stop()

    /**
     * Builds a round with draw 100 and next draw 101. Results run newest first and are numbered
     * down from 100, so ["5", "6"] gives events "100" → "5" and "99" → "6". The first result is
     * also the round's result. Every jackpot is UNKNOWN-typed, in USD with "$" and 2 decimals.
     */
    private fun round(jackpots: Map<String, Double>, results: List<String>) = CurrentDataResponse(
        tir = 100, nextTir = 101, result = results.first(), time = 30, interval = 60,
        jackpots = jackpots.mapValues { (_, value) -> Jackpot(JackpotType.UNKNOWN, value, "USD", "$", null, 2) },
        lastEvents = results.mapIndexed { i, result -> LastEvent("${100 - i}", result) }
    )

    /**
     * Explicit intent, since no splash has asked for the activity here.
     */
    private fun open() = Host.follow(MainActivity::class.java, Intent(app, MainActivity::class.java)).get()

    @Test
    fun mainScreenShowsTheStoredRound() {
        CurrentDataStore.data = round(mapOf("BIG" to 1234.5, "MEGA" to 20_000.0), listOf("7", "00", "36", "0", "12"))
        val main = open()

        // The device line joins the MAC-like id and the version with " | ".
        assertEquals("${DeviceIdentification.getMacLikeId(app)} | v1.0.9r", Host.text(main.window.decorView, R.id.device_id))
        assertEquals("#101", Host.text(main.window.decorView, R.id.tir))
        assertEquals(listOf("#100 Perico", "#99 Ballena", "#98 Culebra", "#97 Delfín", "#96 Caballo"), Host.history(main))
        // The countdown is the round's 30 s plus 5 s, and the jackpots count up to their values
        // over it.
        assertEquals("0035", Host.countdown(main))
        // Three seconds of device time take the shown countdown from 35 to 33.
        Host.runUntil(3_000)
        assertEquals("0033", Host.countdown(main))
        // Another 33 seconds passes the end of the 35-second countdown, so both jackpots have
        // reached their values. MEGA is listed before BIG although the map gives BIG first.
        Host.runUntil(33_000)
        assertEquals(listOf("Jackpot MEGA $20,000.00", "Jackpot BIG $1,234.50"), Host.jackpots(main))
    }

    @Test
    fun withoutJackpotsTheFallbackWishesGoodLuck() {
        CurrentDataStore.data = round(emptyMap(), listOf("5"))
        val main = open()

        // With no jackpots, the fallback text takes the list's place.
        assertEquals(listOf("¡Buena suerte!"), Host.jackpots(main))
        assertEquals(listOf("#100 León"), Host.history(main))
    }

    @Test
    fun historySlotsBeyondTheListHideAndComeBackWhenItGrows() {
        CurrentDataStore.data = round(emptyMap(), listOf("5", "6"))
        val main = open()
        // Two results fill two of the five slots; the rest are hidden.
        assertEquals(listOf("#100 León", "#99 Rana"), Host.history(main))

        // Five events fill every slot again, newest first.
        main.setHistoryData(listOf("1", "2", "3", "4", "5").mapIndexed { i, r -> LastEvent("${200 - i}", r) })

        assertEquals(listOf("#200 Carnero", "#199 Toro", "#198 Ciempiés", "#197 Alacrán", "#196 León"), Host.history(main))
    }

    @Test
    fun oneJackpotTakesTheSoloLayoutAndNoneTheFallback() {
        CurrentDataStore.data = round(mapOf("SUPER" to 10.0), listOf("1"))
        val main = open()
        val panel = main.findViewById<LeftPanelView>(R.id.left_panel)
        // Reads the orientation of each shown jackpot's container.
        fun orientations() = (0 until panel.jackpots.childCount).map { panel.jackpots.getChildAt(it) }
            .filter { it.isShown }.map { it.findViewById<LinearLayout>(R.id.jackpot_item_container).orientation }
        // A single jackpot is laid out vertically.
        assertEquals(listOf(LinearLayout.VERTICAL), orientations())

        // A second controller works on the same views as the screen's own.
        val controller = JackpotsController(panel.jackpots, main.findViewById(R.id.jackpot_popup), panel.fallback, 9000L)
        // An empty list brings back the fallback.
        controller.applyUpdate(emptyList(), 1_000)
        assertEquals(listOf("¡Buena suerte!"), Host.jackpots(main))

        val two = round(mapOf("BIG" to 1.0, "SUPER" to 10.0), listOf("1")).jackpotsList()
        // Jackpots without a won sum return null. The next two seconds let the values count up and
        // relayout to two horizontal items, SUPER before BIG.
        assertNull(controller.applyUpdate(two, 1_000))
        Host.runUntil(2_000)
        assertEquals(listOf("Jackpot SUPER $10.00", "Jackpot BIG $1.00"), Host.jackpots(main))
        assertEquals(listOf(LinearLayout.HORIZONTAL, LinearLayout.HORIZONTAL), orientations())
    }

    @Test
    fun unknownJackpotIsLeftOutAndAWonSumBelowTheShownAmountShowsAsTheSum() {
        // GIANT is given like BIG, yet only BIG ends up shown.
        CurrentDataStore.data = round(mapOf("BIG" to 100.0, "GIANT" to 5.0), listOf("1"))
        val main = open()
        val panel = main.findViewById<LeftPanelView>(R.id.left_panel)
        val controller = JackpotsController(panel.jackpots, main.findViewById(R.id.jackpot_popup), panel.fallback, 9000L)
        controller.applyUpdate(CurrentDataStore.data!!.jackpotsList(), 0)
        assertEquals(listOf("Jackpot BIG $100.00"), Host.jackpots(main))

        // The won sum, 80, is below the 100 on screen. With ignoreJackpotSum false the update
        // returns it as the total, and the item then shows the sum.
        val won = Jackpot(JackpotType.BIG, 50.0, "USD", "$", jackpotSum = 80.0, precision = 2, receipt = 7)
        assertEquals(80.0, controller.applyUpdate(listOf(won), 1_000, ignoreJackpotSum = false)!!.total, 0.0)
        assertEquals(listOf("Jackpot BIG $80.00"), Host.jackpots(main))
    }
}
