/*
 * Decodes a JSON object whose snake_case keys map onto two string properties.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LastEvent(
    @SerialName("public_id") val publicId: String,
    @SerialName("event_result") val eventResult: String,
)
