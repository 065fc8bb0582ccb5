/*
 * Carries login and password strings, encoded by kotlinx.serialization under these property names.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.Serializable

@Serializable
data class SignInRequest(
    val login: String,
    val password: String
)
