/*
 * A serializable resource record whose JSON keys must match its camelCase property names exactly.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.Serializable

@Serializable
data class Resource(
    val id: Int,
    val label: String,
    val size: String,
    val hashAlgo: String,
    val hashHex: String
)
