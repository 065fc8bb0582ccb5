/*
 * Inflates the left panel layout and exposes its jackpots view and a fallback text, which is set
 * to the good-luck string and hidden until a caller shows it.
 */
package com.alrovo.animalitos.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import com.alrovo.animalitos.R

class LeftPanelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    var jackpots: JackpotsView
    val fallback: TextView

    init {
        inflate(context, R.layout.left, this)
        jackpots = findViewById(R.id.jackpots)
        fallback = findViewById(R.id.fallback)

        fallback.text = context.getString(R.string.good_luck)
        fallback.visibility = GONE
    }
}
