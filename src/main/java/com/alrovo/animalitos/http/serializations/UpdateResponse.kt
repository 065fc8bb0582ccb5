/*
 * Serializable reply saying whether an update exists, with optional details.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.Serializable

/**
 * Only updateAvailable is required; the other fields become null when missing from input.
 */
@Serializable
data class UpdateResponse(
    val updateAvailable: Boolean,
    val versionName: String? = null,
    val versionCode: Int? = null,
    val channel: String? = null,
    val notes: String? = null,
    val artifact: Artifact? = null
)
