/*
 * Keeps a jackpots view, a jackpot popup and a fallback text view in step with lists of jackpots.
 * setInitial and applyUpdate both show the fallback in place of the view when the list is empty.
 * applyUpdate also refreshes each entry and sums the positive jackpotSum values. A positive total
 * readies the popup and is returned as a Popup, whose total a caller can pass to showPopup.
 */
package com.alrovo.animalitos.controllers

import android.view.View
import android.widget.TextView
import com.alrovo.animalitos.http.serializations.Jackpot
import com.alrovo.animalitos.views.JackpotPopupView
import com.alrovo.animalitos.views.JackpotsView

class JackpotsController(
    private var view: JackpotsView,
    private var popup: JackpotPopupView,
    private val fallback: TextView,
    private val finishAccumulationDuration: Long
) {
    data class Popup(
        val total: Double,
        val currencySymbol: String,
        val precision: Int,
        val ids: Set<Int>
    )

    fun setInitial(list: List<Jackpot>, remainMs: Long) {
        fallback.visibility = View.GONE
        view.visibility = View.VISIBLE

        if (list.isEmpty()) {
            fallback.visibility = View.VISIBLE
            view.visibility = View.GONE
            return
        }

        view.setJackpots(list, remainMs)
    }

    fun applyUpdate(
        list: List<Jackpot>,
        remainMs: Long,
        ignoreJackpotSum: Boolean = true
    ): Popup? {
        // Visibility is reset before the empty check, so an earlier fallback state is undone once
        // data arrives again.
        fallback.visibility = View.GONE
        view.visibility = View.VISIBLE

        if (list.isEmpty()) {
            fallback.visibility = View.VISIBLE
            view.visibility = View.GONE
            return null
        }

        // The list is non-empty here, so the first entry safely supplies the precision and the
        // default symbol.
        popup.setPrecision(list[0].precision)

        var sum = 0.0
        val receipts = mutableSetOf<Int>()
        var currencySymbol = list[0].currencySymbol

        if (list.size == 1) view.enableAllSoloLayout() else view.disableAllSoloLayout()

        for (j in list) {
            // Entries without a won sum only refresh their display
            if (j.jackpotSum == null) {
                view.updateJackpot(j.type, j, remainMs)
                continue
            }

            // When ignoreJackpotSum is false, winning entries animate over
            // finishAccumulationDuration instead of remainMs.
            if (j.jackpotSum > 0) {
                view.updateJackpot(
                    j.type,
                    j,
                    if (ignoreJackpotSum) remainMs else finishAccumulationDuration,
                    ignoreJackpotSum
                )
                sum += j.jackpotSum
                j.receipt?.let { receipts.add(it) }
                // The last winning entry's symbol overrides earlier ones: sums 10 and 5.5 give a
                // total of 15.5 with the second entry's symbol.
                currencySymbol = j.currencySymbol
            }
        }

        if (sum > 0.0) {
            popup.setSymbol(currencySymbol)
            popup.prepare()
            popup.setIds(receipts)

            return Popup(
                total = sum,
                currencySymbol = currencySymbol,
                precision = list[0].precision,
                ids = receipts
            )
        }

        return null
    }

    /**
     * onStart runs before the popup is shown, and onEnd is passed as the popup's completion
     * callback.
     */
    fun showPopup(total: Double, onStart: () -> Unit, onEnd: () -> Unit) {
        onStart()
        popup.show(total) { onEnd() }
    }
}
