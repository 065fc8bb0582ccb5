package com.alrovo.animalitos

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.alrovo.animalitos.controllers.RoulettePlayerHolder
import com.alrovo.animalitos.http.HTTP
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.http.URLProtocol
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import stubs.GameServer

/**
 * The host's part, which a device plays for the app and Robolectric plays here: the network, the
 * launcher, the storage, the passing of time. It also starts the stand-in for the game's servers
 * and sends the app's HTTP.client to it. Used by the start and the tests.
 */
object Host {
    lateinit var server: GameServer
    /**
     * The interceptor is added once per process. It reads server.port on each request, so a server
     * made by a later start is still the one reached.
     */
    private var routed = false

    /** A fresh stand-in server, the app's requests sent to it, the network up. */
    fun start(configure: GameServer.() -> Unit = {}): GameServer {
        // The previous run's server is closed before a new one takes its place.
        if (::server.isInitialized) server.close()
        // The server's clock is uptime, which idleFor advances, so the server's time moves with
        // the looper rather than with the wall clock.
        server = GameServer(clock = { SystemClock.uptimeMillis() }).apply(configure)
        // The main thread's choreographer is made first: with frames paused, the emulated vsync
        // goes to the first one made in the sandbox only.
        ShadowChoreographer.setPaused(false)
        Choreographer.getInstance()
        // A player left over from an earlier run is released, so each start begins without one.
        RoulettePlayerHolder.release()
        if (!routed) {
            routed = true
            // Before runs ahead of sending, so every request goes to this server over plain HTTP,
            // whatever URL the app built.
            HTTP.client.requestPipeline.intercept(HttpRequestPipeline.Before) {
                context.url.protocol = URLProtocol.HTTP
                context.url.host = "127.0.0.1"
                context.url.port = server.port
            }
        }
        network(up = true)
        val app = RuntimeEnvironment.getApplication()
        // Registers 1 shl 20 blocks for both the cache and files dirs, with half of them free and
        // available.
        for (dir in listOf(app.cacheDir, app.filesDir)) ShadowStatFs.registerStats(dir, 1 shl 20, 1 shl 19, 1 shl 19)
        return server
    }

    /**
     * Reports the active network validated, or not; callbacks waiting for it are told, as the
     * platform tells them, onAvailable and then onCapabilitiesChanged.
     */
    fun network(up: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With the network down, the capabilities stay empty.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // When the network goes down, no callback is told; only later queries see the empty
        // capabilities. The list is copied first, so a callback that unregisters itself does not
        // change the list being walked.
        if (up) shadowOf(cm).networkCallbacks.toList().forEach {
            // Assumes an active network is present; if there is none, this throws.
            it.onAvailable(cm.activeNetwork!!)
            it.onCapabilitiesChanged(cm.activeNetwork!!, caps)
        }
    }

    private val opened = mutableListOf<ActivityController<*>>()

    /** How many splash screens the last launch has created, its recreations included. */
    var splashesCreated = 0
        private set

    /**
     * Opens the app as the launcher does; [onText] is told each text the splash's status
     * (R.id.status) and progress (R.id.progress) show, also after the splash is recreated.
     */
    fun launch(onText: (id: Int, text: String) -> Unit = { _, _ -> }): ActivityController<SplashScreen> {
        val app = RuntimeEnvironment.getApplication()
        // The count starts again at each launch.
        splashesCreated = 0
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Post-create runs after the activity's own onCreate, so its views can already be
            // found. A recreated splash gets its own listeners here.
            override fun onActivityPostCreated(activity: Activity, state: Bundle?) {
                if (activity !is SplashScreen) return
                splashesCreated++
                for (id in listOf(R.id.status, R.id.progress)) {
                    activity.findViewById<TextView>(id).doAfterTextChanged { onText(id, it.toString()) }
                }
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(
            SplashScreen::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, SplashScreen::class.java.name)
        ).setup().also { opened += it }
    }

    /**
     * Closes every activity opened, as the system does when the app goes away, and lets their
     * coroutines finish cancelling, so none is left holding a lock for the next run.
     */
    fun stop() {
        // runCatching means one activity that fails to stop, or is already destroyed, still lets
        // the rest be closed.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        runUntil(1_000)
    }

    /** From here on frames follow the clock, so endless animations run with time, not all at once. */
    fun framesFollowClock() = ShadowChoreographer.setPaused(true)

    /** Opens the activity the app last asked for, as the system does, its frames following the clock. */
    fun <T : Activity> follow(
        type: Class<T>,
        intent: Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    ): ActivityController<T> {
        // Fails when the app started no activity, or a different one than expected.
        check(intent?.component?.className == type.name) { "the app started $intent" }
        framesFollowClock()
        return Robolectric.buildActivity(type, intent).setup().also { opened += it }
    }

    /**
     * A missing view gives the string "null" rather than an exception.
     */
    fun text(root: View, id: Int) = root.findViewById<TextView>(id)?.text.toString()

    /** The countdown's four digits, e.g. "0105". */
    fun countdown(main: Activity) =
        listOf(R.id.timer_m1, R.id.timer_m2, R.id.timer_s1, R.id.timer_s2).joinToString("") { text(main.window.decorView, it) }

    /** The history slots shown, e.g. "#1002 Zorro". */
    fun history(main: Activity) =
        listOf(R.id.history1, R.id.history2, R.id.history3, R.id.history4, R.id.history5)
            .map { main.findViewById<View>(it) }.filter { it.isShown }
            .map { text(it, R.id.history_tir) + " " + text(it, R.id.animal_name) }

    /** The jackpots shown, e.g. "Jackpot MEGA $10,000.00", or the fallback's text when it shows. */
    fun jackpots(main: Activity): List<String> {
        val fallback = main.findViewById<TextView>(R.id.fallback)
        // While the fallback shows, it stands in for the whole list.
        if (fallback.isShown) return listOf(fallback.text.toString())
        val jackpots = main.findViewById<ViewGroup>(R.id.jackpots)
        // Hidden children stay in the group, so only the shown ones are read.
        return (0 until jackpots.childCount).map { jackpots.getChildAt(it) }.filter { it.isShown }
            .map { text(it, R.id.jackpot_item_name) + " " + text(it, R.id.jackpot_item_value) }
    }

    /** The receipt chips of the jackpot popup, e.g. "#123456". */
    fun receipts(main: Activity): List<String> {
        val ids = main.findViewById<ViewGroup>(R.id.jackpot_ids)
        // Every child is assumed to be a TextView; any other kind makes the cast fail.
        return (0 until ids.childCount).map { (ids.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Lets the device's time run for up to [ms], in small steps with a pause for the threads that
     * run in real time (network, player), until [done] holds; returns whether it did.
     */
    fun runUntil(ms: Long, done: () -> Boolean = { false }): Boolean {
        // The deadline is on device uptime, so 60_000 ms of device time passes in far less real
        // time. Each step is 10 ms, so 1_000 ms takes about 100 steps.
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            // The condition is checked before each step, so one that already holds costs no time.
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The 1 ms real sleep lets the threads that run in real time make progress between
            // steps.
            Thread.sleep(1)
        }
        // One last check after the deadline, so a condition met on the final step still counts.
        return done()
    }
}
