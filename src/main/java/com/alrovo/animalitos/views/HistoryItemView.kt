/*
 * Displays one past result as a row: the public id after a '#', a localized animal name, and an
 * avatar drawable, both picked from the event's result string. setData ignores null and otherwise
 * calls render, which fills the three child views that init looked up after inflating the
 * history_item layout into this view.
 */
package com.alrovo.animalitos.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.alrovo.animalitos.R
import com.alrovo.animalitos.http.serializations.LastEvent

class HistoryItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private lateinit var avatar: ImageView
    private lateinit var tirView: TextView
    private lateinit var animalNameView: TextView

    /**
     * Keys are exact result strings, and "00" is separate from "0". Lookup is plain string
     * equality, so "07" or " 7" would not match any entry.
     */
    val animals = mapOf(
        "00" to R.string.animal_00,
        "0" to R.string.animal_0,
        "1" to R.string.animal_1,
        "2" to R.string.animal_2,
        "3" to R.string.animal_3,
        "4" to R.string.animal_4,
        "5" to R.string.animal_5,
        "6" to R.string.animal_6,
        "7" to R.string.animal_7,
        "8" to R.string.animal_8,
        "9" to R.string.animal_9,
        "10" to R.string.animal_10,
        "11" to R.string.animal_11,
        "12" to R.string.animal_12,
        "13" to R.string.animal_13,
        "14" to R.string.animal_14,
        "15" to R.string.animal_15,
        "16" to R.string.animal_16,
        "17" to R.string.animal_17,
        "18" to R.string.animal_18,
        "19" to R.string.animal_19,
        "20" to R.string.animal_20,
        "21" to R.string.animal_21,
        "22" to R.string.animal_22,
        "23" to R.string.animal_23,
        "24" to R.string.animal_24,
        "25" to R.string.animal_25,
        "26" to R.string.animal_26,
        "27" to R.string.animal_27,
        "28" to R.string.animal_28,
        "29" to R.string.animal_29,
        "30" to R.string.animal_30,
        "31" to R.string.animal_31,
        "32" to R.string.animal_32,
        "33" to R.string.animal_33,
        "34" to R.string.animal_34,
        "35" to R.string.animal_35,
        "36" to R.string.animal_36
    )

    /**
     * Inflating with this view as the root attaches the layout's views as its children, which is
     * why the findViewById calls below find them. The lateinit fields must be set here, before
     * render reads them.
     */
    init {
        LinearLayout.inflate(context, R.layout.history_item, this)

        avatar = findViewById(R.id.avatar)
        tirView = findViewById(R.id.history_tir)
        animalNameView = findViewById(R.id.animal_name)
    }

    /**
     * A null event leaves whatever was last rendered on screen unchanged; it does not clear the
     * row.
     */
    fun setData(event: LastEvent?) {
        if (event == null) return
        render(event)
    }

    private fun render(event: LastEvent) {
        // Example: a publicId of 1234 is shown as "#1234".
        this.tirView.text = "#${event.publicId}"
        // A result missing from animals, such as "37", is shown with the R.string.animal_0 name.
        this.animalNameView.text = context.getString(
            animals[event.eventResult] ?: R.string.animal_0
        )
        val avatarImage = AppCompatResources.getDrawable(
            context, getAvatar(event.eventResult)
        )
        this.avatar.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        this.avatar.setImageDrawable(avatarImage)
    }

    /**
     * Picks the avatar drawable by exact string match on "0" to "36". "00" has no branch of its
     * own, so it and every unmatched string share history_00.
     */
    private fun getAvatar(num: String): Int {
        return when (num) {
            "0" -> R.drawable.history_0
            "1" -> R.drawable.history_1
            "2" -> R.drawable.history_2
            "3" -> R.drawable.history_3
            "4" -> R.drawable.history_4
            "5" -> R.drawable.history_5
            "6" -> R.drawable.history_6
            "7" -> R.drawable.history_7
            "8" -> R.drawable.history_8
            "9" -> R.drawable.history_9
            "10" -> R.drawable.history_10
            "11" -> R.drawable.history_11
            "12" -> R.drawable.history_12
            "13" -> R.drawable.history_13
            "14" -> R.drawable.history_14
            "15" -> R.drawable.history_15
            "16" -> R.drawable.history_16
            "17" -> R.drawable.history_17
            "18" -> R.drawable.history_18
            "19" -> R.drawable.history_19
            "20" -> R.drawable.history_20
            "21" -> R.drawable.history_21
            "22" -> R.drawable.history_22
            "23" -> R.drawable.history_23
            "24" -> R.drawable.history_24
            "25" -> R.drawable.history_25
            "26" -> R.drawable.history_26
            "27" -> R.drawable.history_27
            "28" -> R.drawable.history_28
            "29" -> R.drawable.history_29
            "30" -> R.drawable.history_30
            "31" -> R.drawable.history_31
            "32" -> R.drawable.history_32
            "33" -> R.drawable.history_33
            "34" -> R.drawable.history_34
            "35" -> R.drawable.history_35
            "36" -> R.drawable.history_36
            else -> R.drawable.history_00
        }
    }
}
