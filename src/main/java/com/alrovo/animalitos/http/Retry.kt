/*
 * Runs a suspending call and repeats it after network and server failures, waiting with backoff
 * and then for a validated connection before each try. awaitNetwork returns at once when a
 * validated network is active, else suspends in awaitCallback until a ConnectivityManager callback
 * reports one. Both functions raise the NetworkStatus flag while waiting or retrying and lower it
 * in finally blocks, so the loop raises it again after each wait clears it.
 */
package com.alrovo.animalitos.http

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Network and server failures are retried without limit; other failures end the loop on the third
 * failed attempt.
 */
suspend fun <T> retryOnNetwork(
    context: Context,
    backoff: BackoffPolicy = BackoffPolicy(
        initialMs = 700,
        multiplier = 2.0,
        maxMs = 10_000,
        jitterMs = 300
    ),
    block: suspend () -> T
): T {
    var attempt = 0
    if (!currentCoroutineContext().isActive) throw CancellationException("Cancelled")
    awaitNetwork(context)

    // Whatever ends the calls, a result, a failure that is thrown or cancellation, clears the flag
    // a retry set.
    try {
        while (true) {
            Log.d("RETRY", "Attempts: $attempt")

            try {
                // awaitNetwork's finally has just cleared the flag, so each retry raises it again.
                if (attempt > 0) NetworkStatus.setUnstable(true)
                val result = block()

                return result
            } catch (e: Throwable) {

                e.printStackTrace()

                // Coroutine cancellation arrives as this type, so it ends the loop instead of
                // being retried.
                if (e is CancellationException) throw e

                if (e is ClientRequestException) {
                    val status = e.response.status.value

                    // A 4xx response is not retried.
                    if (status in 400..499) {
                        // Not retryable
                        throw e
                    }
                }

                // A failure that is neither a network nor a server error, such as an answer that
                // does not parse, repeats on every call, so it is thrown after three attempts.
                if (e !is IOException && e !is UnresolvedAddressException && e !is ServerResponseException && attempt >= 2) throw e

                // With the default policy, attempts 1 to 5 wait 700, 1400, 2800, 5600, then 10000
                // ms capped, each plus 0 to 300 ms.
                attempt++
                val delayMs = backoff.delayForAttempt(attempt)
                delay(delayMs)
                if (!currentCoroutineContext().isActive) {
                    throw CancellationException("Cancelled")
                }
                awaitNetwork(context)
            }
        }
    } finally {
        // Only a loop that retried clears the flag, so a first-try success leaves it as it was.
        if (attempt > 0) NetworkStatus.setUnstable(false)
    }
}
/**
 * True only for an active network that offers internet and is validated; no network or no
 * capabilities gives false.
 */
private fun isNetworkAvailableNow(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val net = cm.activeNetwork ?: return false
    val nc = cm.getNetworkCapabilities(net) ?: return false
    return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/**
 * Suspends until some network reports internet and validation; the request asks only for internet,
 * so validation is checked in the callbacks.
 */
private suspend fun awaitCallback(context: Context) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    // Either callback can fire first; the first that sees a validated network resumes and
    // unregisters, and a later one finds the continuation done.
    suspendCancellableCoroutine<Unit> { cont ->
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = cm.getNetworkCapabilities(network)
                // A network that is available but not yet validated is left to
                // onCapabilitiesChanged.
                if (cont.isActive && caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) {
                    cont.resume(Unit)
                    cm.unregisterNetworkCallback(this)
                }
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (cont.isActive && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    cont.resume(Unit)
                    cm.unregisterNetworkCallback(this)
                }
            }
        }
        cm.registerNetworkCallback(request, cb)
        // runCatching keeps an unregister failure from escaping the cancellation handler.
        cont.invokeOnCancellation {
            // important on timeout/cancel
            runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }
}

/**
 * A null timeoutMs waits with no limit; otherwise withTimeout throws TimeoutCancellationException
 * when time runs out, after the flag is cleared.
 */
suspend fun awaitNetwork(context: Context, timeoutMs: Long? = null) {
    if (isNetworkAvailableNow(context)) return

    NetworkStatus.setUnstable(true)
    try {
        if (timeoutMs != null) {
            withTimeout(timeoutMs) { awaitCallback(context) }
        } else {
            awaitCallback(context)
        }
    } finally {
        NetworkStatus.setUnstable(false)
    }
}
