/*
 * One jackpot's JSON form, mapping snake_case keys such as current_accumulation onto Kotlin
 * properties; jackpotSum and receipt become null when absent, while the other fields are required
 * for decoding.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Jackpot(
    val type: JackpotType,
    @SerialName(value = "current_accumulation")
    var value: Double,
    val currency: String,
    @SerialName(value = "currency_symbol")
    val currencySymbol: String,
    @SerialName(value = "jackpot_sum")
    val jackpotSum: Double? = null,
    val precision: Int,
    val receipt: Int? = null
)
