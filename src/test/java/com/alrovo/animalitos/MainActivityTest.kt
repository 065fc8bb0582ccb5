package com.alrovo.animalitos

import android.content.Intent
import com.alrovo.animalitos.controllers.CurrentDataStore
import com.alrovo.animalitos.http.serializations.CurrentDataResponse
import com.alrovo.animalitos.http.serializations.Jackpot
import com.alrovo.animalitos.http.serializations.JackpotType
import com.alrovo.animalitos.http.serializations.LastEvent
import com.alrovo.animalitos.utils.DeviceIdentification
import org.junit.Assert.assertEquals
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

    private fun round(jackpots: Map<String, Double>, results: List<String>) = CurrentDataResponse(
        tir = 100, nextTir = 101, result = results.first(), time = 30, interval = 60,
        jackpots = jackpots.mapValues { (_, value) -> Jackpot(JackpotType.UNKNOWN, value, "USD", "$", null, 2) },
        lastEvents = results.mapIndexed { i, result -> LastEvent("${100 - i}", result) }
    )

    private fun open() = Host.follow(MainActivity::class.java, Intent(app, MainActivity::class.java)).get()

    @Test
    fun mainScreenShowsTheStoredRound() {
        CurrentDataStore.data = round(mapOf("BIG" to 1234.5, "MEGA" to 20_000.0), listOf("7", "00", "36", "0", "12"))
        val main = open()

        assertEquals("${DeviceIdentification.getMacLikeId(app)} | v1.0.9r", Host.text(main.window.decorView, R.id.device_id))
        assertEquals("#101", Host.text(main.window.decorView, R.id.tir))
        assertEquals(listOf("#100 Perico", "#99 Ballena", "#98 Culebra", "#97 Delfín", "#96 Caballo"), Host.history(main))
        // The countdown is the round's 30 s plus 5 s, and the jackpots count up to their values
        // over it.
        assertEquals("0035", Host.countdown(main))
        Host.runUntil(3_000)
        assertEquals("0033", Host.countdown(main))
        Host.runUntil(33_000)
        assertEquals(listOf("Jackpot MEGA $20,000.00", "Jackpot BIG $1,234.50"), Host.jackpots(main))
    }

    @Test
    fun withoutJackpotsTheFallbackWishesGoodLuck() {
        CurrentDataStore.data = round(emptyMap(), listOf("5"))
        val main = open()

        assertEquals(listOf("¡Buena suerte!"), Host.jackpots(main))
        assertEquals(listOf("#100 León"), Host.history(main))
    }
}
