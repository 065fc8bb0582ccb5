/*
 * Runs the whole app once under Robolectric and logs it. The splash is launched and its texts are
 * printed as they change, until it finishes. The main screen is then taken from the intent the
 * splash started. After that, the screen is polled on every 10 ms step of device time, printing
 * draw changes, selected countdown values and the jackpot popup, until the asked number of draws
 * has passed.
 */
package com.alrovo.animalitos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: `mvn -B -Pstart test -Drounds=3`. Opens the app from the launcher against the
 * stand-in server, follows the splash into the main screen and prints what the screens show as it
 * changes, for the given number of rounds; PNGs of both screens go to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class Start {
    /**
     * Finds the view anywhere in the activity's window, so ids inside included layouts resolve
     * too.
     */
    private fun Activity.text(id: Int) = Host.text(window.decorView, id)

    /**
     * Draws the laid-out window into a bitmap of its current size and writes it as a lossless PNG.
     * It needs the window already measured, since a zero width or height makes createBitmap throw.
     */
    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun run() {
        // Without -Drounds the run covers two rounds.
        val rounds = System.getProperty("rounds", "2").toInt()
        Host.start()
        val splash = Host.launch { id, text ->
            if (text.isNotEmpty()) println(if (id == R.id.status) "splash: $text" else "  progress: $text")
        }
        var splashShot = false
        // The splash gets up to ten minutes of device time. Its picture is taken once, the first
        // time its status reads the start text, and the wait ends as soon as it is finishing.
        Host.runUntil(600_000) {
            val activity = splash.get()
            if (!splashShot && activity.text(R.id.status) == activity.getString(R.string.start_app)) {
                screenshot(activity, "splash")
                splashShot = true
            }
            activity.isFinishing
        }
        // follow takes the MainActivity intent the splash started and checks that it is one.
        val main = Host.follow(MainActivity::class.java).get()
        println("main: ${main.text(R.id.device_id)}")
        // One second of frames lets the main screen lay out and fill in before its picture.
        Host.runUntil(1_000)
        screenshot(main, "main")
        var round = 0
        var draw = ""
        var popup = false
        var shownCountdown = ""
        // Allows two minutes per round. The first draw number seen only sets draw; each later
        // change counts one round.
        Host.runUntil(rounds * 120_000L) {
            val countdown = Host.countdown(main)
            if (main.text(R.id.tir) != draw) {
                if (draw.isNotEmpty()) round++
                draw = main.text(R.id.tir)
                println("next draw $draw")
                println("  history: " + Host.history(main).joinToString(", "))
            }
            // "0105" gives 1 * 60 + 5 = 65 seconds.
            val seconds = countdown.take(2).toInt() * 60 + countdown.takeLast(2).toInt()
            // The check runs every 10 ms, so a value is printed only when it changes, and only at
            // whole tens or in the last five seconds.
            if (countdown != shownCountdown && (seconds % 10 == 0 || seconds <= 5)) {
                println("  countdown ${countdown.take(2)}:${countdown.takeLast(2)}  jackpots: " + Host.jackpots(main).joinToString(", "))
            }
            shownCountdown = countdown
            val popupView = main.findViewById<View>(R.id.jackpot_popup)
            // Only changes of visibility are acted on, and only the popup's appearance prints its
            // text and receipts.
            if (popupView.isShown != popup) {
                popup = popupView.isShown
                if (popup) println("  popup: ${main.text(R.id.jackpot_popup_text)} receipts ${Host.receipts(main).joinToString(" ")}")
            }
            round == rounds
        }
    }
}
