/*
 * Stacks three jackpot rows, MEGA on top, then SUPER, then BIG, and shows only rows whose type has
 * data. setJackpots replaces the whole set and chooses a solo layout when exactly one jackpot
 * arrives. updateJackpot changes a single row. lastByType holds the jackpot last shown per type
 * and drops a type when its row is hidden.
 */
package com.alrovo.animalitos.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

import com.alrovo.animalitos.http.serializations.Jackpot
import com.alrovo.animalitos.http.serializations.JackpotType

import java.util.EnumMap

class JackpotsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val bigView   = JackpotItemView(context)
    private val superView = JackpotItemView(context)
    private val megaView  = JackpotItemView(context)

    /**
     * Mirrors the visible rows: set when a row gets data, removed when it is hidden.
     */
    private val lastByType = EnumMap<JackpotType, Jackpot>(JackpotType::class.java)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        addView(megaView)
        addView(superView)
        addView(bigView)

        // All rows start hidden until data arrives.
        bigView.visibility = GONE
        megaView.visibility = GONE
        superView.visibility = GONE
    }

    fun setJackpots(values: List<Jackpot>, durationMs: Long) {
        // associateBy keeps the last jackpot of each type, so duplicates of a type collapse to
        // one.
        val byType = values.associateBy { it.type }
        // Exactly one jackpot switches its own row to solo layout, and the other rows keep their
        // current layout. Zero or several jackpots turn solo off everywhere. A single UNKNOWN
        // jackpot returns here, so no row changes.
        if(values.size == 1){
            val type = values.first().type
            when(type){
                JackpotType.BIG -> bigView
                JackpotType.SUPER -> superView
                JackpotType.MEGA -> megaView
                JackpotType.UNKNOWN -> return
            }.enableSoloLayout()
        }else{
            disableAllSoloLayout()
        }
        // Every type is updated even when absent, so types missing from values are hidden.
        updateItem(JackpotType.BIG,   bigView,   byType[JackpotType.BIG], durationMs)
        updateItem(JackpotType.SUPER, superView, byType[JackpotType.SUPER], durationMs)
        updateItem(JackpotType.MEGA,  megaView,  byType[JackpotType.MEGA], durationMs)
    }

    fun enableAllSoloLayout(){
        bigView.enableSoloLayout()
        superView.enableSoloLayout()
        megaView.enableSoloLayout()
    }

    fun disableAllSoloLayout(){
        bigView.disableSoloLayout()
        superView.disableSoloLayout()
        megaView.disableSoloLayout()
    }

    /**
     * Unlike setJackpots, it leaves the solo layout and the other rows as they are;
     * ignoreJackpotSum goes unchanged to the row's setData.
     */
    fun updateJackpot(
        type: JackpotType,
        jackpot: Jackpot,
        durationMs: Long,
        ignoreJackpotSum: Boolean = true
    ){
        val view = when(type){
            JackpotType.BIG -> bigView
            JackpotType.SUPER -> superView
            JackpotType.MEGA -> megaView
            // UNKNOWN has no view, so it is left out, as setJackpots does.
            JackpotType.UNKNOWN -> return
        }
        updateItem(type, view, jackpot, durationMs,ignoreJackpotSum)
    }

    private fun updateItem(
        type: JackpotType,
        view: JackpotItemView,
        jackpot: Jackpot?,
        durationMs: Long,
        ignoreJackpotSum: Boolean = true
    ) {
        // A null jackpot hides the row and forgets its last value.
        if (jackpot == null) {
            view.visibility = GONE
            lastByType.remove(type)
            return
        }
        view.visibility = VISIBLE
        view.setData(jackpot, durationMs,ignoreJackpotSum)
        lastByType[type] = jackpot
    }
}
