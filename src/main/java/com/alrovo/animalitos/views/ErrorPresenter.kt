/*
 * Shows one alert dialog at a time for a thrown error over a weakly held activity, with an
 * optional retry button. Create it with attach, then call show or install asCoroutineHandler in a
 * coroutine scope. The showing flag is set before posting to the UI thread, and is cleared by each
 * button, by dismissal, or when the activity has died before the post runs.
 */
package com.alrovo.animalitos.views

import android.app.Activity
import android.app.AlertDialog
import com.alrovo.animalitos.http.HTTP
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineExceptionHandler

class ErrorPresenter private constructor(
    private val activityRef: WeakReference<Activity>
) {
    @Volatile private var showing = false

    fun show(error: Throwable, title: String = "Error", onRetry: (() -> Unit)? = null) {
        val activity = activityRef.get()
        // Errors that arrive while a dialog is pending or visible, or after the activity is gone,
        // are dropped rather than queued.
        if (activity == null || activity.isFinishing || activity.isDestroyed || showing) return
        showing = true

        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) {
                showing = false
                return@runOnUiThread
            }

            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(HTTP.friendlyDownloadError(error))
                .setCancelable(true)

            if (onRetry != null) {
                builder.setPositiveButton("Retry") { d, _ -> showing = false; d.dismiss(); onRetry() }
                builder.setNegativeButton("Close") { d, _ -> showing = false; d.dismiss() }
            } else {
                builder.setPositiveButton("\u041e\u041a") { d, _ -> showing = false; d.dismiss() }
            }

            val dialog = builder.create()
            dialog.setOnDismissListener { showing = false }
            dialog.show()
        }
    }

    fun asCoroutineHandler(): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, ex -> show(ex) }

    companion object {
        fun attach(activity: Activity) = ErrorPresenter(WeakReference(activity))
    }
}
