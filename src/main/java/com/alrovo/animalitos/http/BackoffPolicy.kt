/*
 * Computes retry waits that grow exponentially, capped at maxMs, with random jitter added.
 */
package com.alrovo.animalitos.http

import kotlin.math.pow
import kotlin.random.Random

data class BackoffPolicy(
    val initialMs: Long = 500,
    val multiplier: Double = 2.0,
    val maxMs: Long = 30_000,
    val jitterMs: Long = 300
) {
    fun delayForAttempt(attempt: Int): Long {
        // Attempt 3 with defaults: 500 * 2^2 = 2000 ms.
        val base = (initialMs * multiplier.pow(attempt - 1)).toLong().coerceAtMost(maxMs)
        val jitter = if (jitterMs > 0) Random.nextLong(0, jitterMs + 1) else 0L
        return base + jitter
    }
}
