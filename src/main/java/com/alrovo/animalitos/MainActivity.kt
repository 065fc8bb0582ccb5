/*
 * Runs a repeating round cycle on one full-screen view. onCreate seeds jackpots, roulette, tir
 * label and history from the stored current data, then starts a countdown whose end calls
 * fetchResult. fetchResult fetches fresh data, waits nine seconds, updates jackpots and spins the
 * roulette to the result. The spin's callback calls startNew, which fetches again, may show a
 * jackpot popup, refreshes history and tir, and restarts the timer. The lateinit views and timer
 * are shared by all three steps.
 */
package com.alrovo.animalitos

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alrovo.animalitos.config.Configuration
import com.alrovo.animalitos.controllers.CurrentDataStore
import com.alrovo.animalitos.controllers.JackpotsController
import com.alrovo.animalitos.controllers.Timer
import com.alrovo.animalitos.http.HTTP
import com.alrovo.animalitos.http.serializations.CurrentDataResponse
import com.alrovo.animalitos.http.serializations.LastEvent
import com.alrovo.animalitos.utils.DeviceIdentification
import com.alrovo.animalitos.views.HistoryItemView
import com.alrovo.animalitos.views.LeftPanelView
import com.alrovo.animalitos.views.RouletteView
import com.alrovo.animalitos.views.TimerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var timerView: TimerView
    private lateinit var tirView: TextView
    private lateinit var rouletteView: RouletteView
    private lateinit var timer: Timer
    private lateinit var leftPanel: LeftPanelView
    private lateinit var jackpotsController: JackpotsController
    private lateinit var rootLayout: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        scaleLayoutToScreen()

        val id = DeviceIdentification.getMacLikeId(this)
        findViewById<TextView>(R.id.device_id).text = "$id | v${BuildConfig.VERSION_NAME}"

        tirView = findViewById(R.id.tir)
        leftPanel = findViewById(R.id.left_panel)
        jackpotsController = JackpotsController(
            view = leftPanel.jackpots,
            popup = findViewById(R.id.jackpot_popup),
            fallback = leftPanel.fallback,
            9000L
        )

        timerView = findViewById(R.id.timer)
        // Without stored data, setup stops here: the roulette and timer stay unset and the
        // countdown that leads to fetchResult never starts.
        val data = CurrentDataStore.data ?: return

        jackpotsController.setInitial(
            list = data.jackpotsList(),
            remainMs = remainMs(data)
        )

        rouletteView = findViewById(R.id.roulette_view)
        val player = findViewById<LinearLayout>(R.id.player_fallback)
        rouletteView.setupExo(player, data.result)

        tirView.text = "#${data.nextTir}"

        setHistoryData(data.lastEvents ?: emptyList())

        // The countdown runs for remainMs, e.g. time = 30 gives 35000 ms, and its onEnd starts the
        // fetch-and-spin step.
        timer = timerView.setupTimer(
            progressBar = findViewById<FrameLayout>(R.id.progress_bar),
            totalMillis = remainMs(data),
            onEnd = {
                fetchResult()
            }
        )

        timer.start()
    }

    private fun scaleLayoutToScreen() {
        rootLayout = findViewById(R.id.root_layout)
        val metrics = resources.displayMetrics
        val referenceWidth = 1920f
        val referenceHeight = 1080f
        // The smaller ratio keeps the whole 1920x1080 layout on screen; e.g. a 1920x1200 display
        // gives min(1.0, 1.111) = 1.0, so width limits the scale and the extra height stays empty.
        val scale = minOf(metrics.widthPixels / referenceWidth, metrics.heightPixels / referenceHeight)
        rootLayout.scaleX = scale
        rootLayout.scaleY = scale
        // With the pivot at the top-left, the scaled layout stays anchored to the corner instead
        // of shrinking toward the center.
        rootLayout.pivotX = 0f
        rootLayout.pivotY = 0f
    }

    fun fetchResult() {
        lifecycleScope.launch {
            val data = HTTP.safeFetchCurrentData(this@MainActivity)

            // The data is fetched before this nine-second pause, so the jackpot update and the
            // spin use values read before the wait.
            delay(9_000)
            jackpotsController.applyUpdate(
                list = data.jackpotsList(),
                remainMs = remainMs(data),
                ignoreJackpotSum = false,
            )
            // The spin's completion callback chains the next round; startNew fetches again instead
            // of reusing this data.
            rouletteView.spinTo(data.result) {
                startNew()
            }
        }
    }

    fun startNew() {
        lifecycleScope.launch {
            val data = HTTP.safeFetchCurrentData(this@MainActivity)
            // Only this call uses the return value: a non-null result shows the popup with its
            // total.
            val popupInfo = jackpotsController.applyUpdate(
                list = data.jackpotsList(),
                remainMs = remainMs(data),
            )

            if (popupInfo != null) {
                jackpotsController.showPopup(
                    total = popupInfo.total,
                    onEnd = {
                    },
                    onStart = {
                    }
                )
            }

            setHistoryData(data.lastEvents ?: emptyList())
            tirView.text = "#${data.nextTir}"
            // Restarts the same Timer with the new duration, and its existing onEnd still calls
            // fetchResult, closing the loop.
            timer.start(remainMs(data))
        }
    }

    fun setHistoryData(list: List<LastEvent>) {
        // The five fixed slots are looked up on each call, so any list entries after the fifth are
        // never shown.
        val historyViews = listOf(
            findViewById<HistoryItemView>(R.id.history1),
            findViewById<HistoryItemView>(R.id.history2),
            findViewById<HistoryItemView>(R.id.history3),
            findViewById<HistoryItemView>(R.id.history4),
            findViewById<HistoryItemView>(R.id.history5)
        )

        // Slots beyond the list are hidden, and filled slots are shown again, so a slot hidden by
        // a shorter list comes back once a longer list arrives.
        for (i in historyViews.indices) {
            if (i < list.size) {
                historyViews[i].setData(list[i])
                historyViews[i].visibility = View.VISIBLE
            } else {
                historyViews[i].visibility = View.GONE
            }
        }
    }

    /**
     * Converts the server's remaining time from seconds to milliseconds and adds TIME_SHIFT
     * (5000 ms), e.g. time = 30 gives 35000.
     */
    private fun remainMs(data: CurrentDataResponse): Long = data.time * 1000L + Configuration.TIME_SHIFT
}
