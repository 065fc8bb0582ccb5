/*
 * Holds a download URL and its expiry value for kotlinx.serialization.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.Serializable

/**
 * With no SerialName, the keys are exactly "url" and "expiresIn".
 */
@Serializable
data class DownloadUrl(val url: String, val expiresIn: Int)
