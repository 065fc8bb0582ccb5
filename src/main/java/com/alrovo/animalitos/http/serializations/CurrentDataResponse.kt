package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded with kotlinx.serialization; omitted jackpots give an empty map, and last_events may be
 * null or absent, giving an empty list.
 */
@Serializable
data class CurrentDataResponse(
    val tir: Int,
    @SerialName("next_tir")
    val nextTir: Int,
    val result: String,
    val time: Int,
    val interval: Int,
    val jackpots: Map<String, Jackpot> = emptyMap(),
    @SerialName("last_events")
    val lastEvents: List<LastEvent>? = emptyList()
) {
    // Each map key is the name of the jackpot's type; a key that names none gives UNKNOWN.
    fun jackpotsList(): List<Jackpot> =
        jackpots.map { (key, value) ->
            value.copy(type = JackpotType.entries.find { it.name == key } ?: JackpotType.UNKNOWN)
        }
}
