/*
 * Reports availability; `resource` defaults to null when the JSON omits it.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.Serializable

@Serializable
data class ResourceResponse(
    val available: Boolean,
    val resource: Resource? = null
)
