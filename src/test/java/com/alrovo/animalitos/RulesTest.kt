/*
 * Checks rules that need no screen: BackoffPolicy's delays, retryOnNetwork giving up or retrying
 * with the NetworkStatus flag, and VideoSequencer's segment durations and markers. Coroutines run
 * on MainScope, so Host.runUntil's looper steps are what move them forward.
 */
package com.alrovo.animalitos

import com.alrovo.animalitos.controllers.VideoSequencer
import com.alrovo.animalitos.http.BackoffPolicy
import com.alrovo.animalitos.http.NetworkStatus
import com.alrovo.animalitos.http.retryOnNetwork
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun backoffDoublesUpToItsCapWithoutJitter() {
        val policy = BackoffPolicy(initialMs = 500, multiplier = 2.0, maxMs = 3_000, jitterMs = 0)
        // 500, 1 000, 2 000, then 4 000 capped to 3 000, and the cap holds from then on.
        assertEquals(listOf(500L, 1_000L, 2_000L, 3_000L, 3_000L), (1..5).map { policy.delayForAttempt(it) })
    }

    @Test
    fun retryGivesUpOnAFailureThatRepeatsAndClearsTheNetworkFlagWhenCancelled() {
        val app = RuntimeEnvironment.getApplication()
        Host.network(up = true)
        var failure: Throwable? = null
        MainScope().launch {
            // runCatching keeps the retry's final exception instead of letting it end the
            // coroutine.
            failure = runCatching { retryOnNetwork(app) { throw SerializationException("no round in the answer") } }.exceptionOrNull()
        }
        assertTrue(Host.runUntil(60_000) { failure != null })
        // The same exception type comes out that the block threw.
        assertTrue(failure is SerializationException)

        // An IOException keeps it retrying; while it does, the unstable flag is set.
        val retrying = MainScope().launch { retryOnNetwork(app) { throw IOException("connection reset") } }
        Host.runUntil(3_000)
        assertTrue(NetworkStatus.unstable.value)
        retrying.cancel()
        // Once cancelled, the flag is cleared within a short step.
        Host.runUntil(100)
        assertFalse(NetworkStatus.unstable.value)
    }

    @Test
    fun spinPlaysTheLastDropFromItsMarkerTwoBasesAndTheNewDropToItsMarker() {
        val sequencer = VideoSequencer(RuntimeEnvironment.getApplication())
        // Rounds each duration to the nearest 10, e.g. 4 520 003 becomes 4 520 000. The four
        // segments are the last drop, two bases and the new drop.
        assertArrayEquals(longArrayOf(4_520_000, 3_040_000, 3_040_000, 7_480_000),
            sequencer.getSegmentDurations("7", "8").map { (it + 5) / 10 * 10 }.toLongArray())
        assertEquals(8.0, sequencer.getMarker("99"), 0.0)
    }
}
