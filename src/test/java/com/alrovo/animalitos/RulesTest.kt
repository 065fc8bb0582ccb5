package com.alrovo.animalitos

import com.alrovo.animalitos.controllers.VideoSequencer
import com.alrovo.animalitos.http.BackoffPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun backoffDoublesUpToItsCapWithoutJitter() {
        val policy = BackoffPolicy(initialMs = 500, multiplier = 2.0, maxMs = 3_000, jitterMs = 0)
        assertEquals(listOf(500L, 1_000L, 2_000L, 3_000L, 3_000L), (1..5).map { policy.delayForAttempt(it) })
    }

    @Test
    fun spinPlaysTheLastDropFromItsMarkerTwoBasesAndTheNewDropToItsMarker() {
        val sequencer = VideoSequencer(RuntimeEnvironment.getApplication())
        assertArrayEquals(longArrayOf(4_520_000, 3_040_000, 3_040_000, 7_480_000),
            sequencer.getSegmentDurations("7", "8").map { (it + 5) / 10 * 10 }.toLongArray())
        assertEquals(8.0, sequencer.getMarker("99"), 0.0)
    }
}
