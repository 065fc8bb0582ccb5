/*
 * Serializable record of an artifact's id, type, size, hash and download URL; its JSON keys are
 * the property names.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.Serializable

@Serializable
data class Artifact(
    val id: Int,
    val type: String,
    val size: Long,
    val hashAlgo: String,
    val hashHex: String,
    val downloadUrl: String,
)
