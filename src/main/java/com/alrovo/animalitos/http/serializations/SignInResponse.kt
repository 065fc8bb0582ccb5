/*
 * Holds a sign-in reply's result and currency strings; kotlinx decoding requires both keys, since
 * neither has a default.
 */
package com.alrovo.animalitos.http.serializations

import kotlinx.serialization.Serializable

@Serializable
data class SignInResponse(
    val result: String,
    val currency: String
)
