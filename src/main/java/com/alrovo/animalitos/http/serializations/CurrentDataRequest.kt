/*
 * Serializable payload with one game id, written under the key game_id rather than gameId.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CurrentDataRequest(
    @SerialName("game_id") val gameId: String,
)
