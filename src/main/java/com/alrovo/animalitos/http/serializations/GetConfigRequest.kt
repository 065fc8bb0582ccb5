/*
 * Serializable body holding one mutable mac string, encoded under the JSON key mac.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.Serializable

@Serializable
data class GetConfigRequest(
    var mac: String
)
