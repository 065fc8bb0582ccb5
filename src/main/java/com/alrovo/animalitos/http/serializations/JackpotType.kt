/*
 * Jackpot tiers; every constant, including UNKNOWN without an annotation, is serialized under its
 * own name.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class JackpotType {
    @SerialName("BIG")
    BIG,
    @SerialName("SUPER")
    SUPER,
    @SerialName("MEGA")
    MEGA,
    UNKNOWN
}
