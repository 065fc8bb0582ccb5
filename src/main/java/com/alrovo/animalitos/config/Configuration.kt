/*
 * Singleton of shared settings: constants plus a current user and options that start as the
 * defaults and may be reassigned.
 */
package com.alrovo.animalitos.config

import com.alrovo.animalitos.models.GameOptions
import com.alrovo.animalitos.models.User

object Configuration {
    const val TIME_SHIFT = 5000L
    const val VERSION_CONTROLLER_URL = "http://updates.example"

    val defaultUser = User("demo_user", "PASSWORD_PLACEHOLDER")
    val defaultOptions = GameOptions("130", "es")

    @Volatile
    var options: GameOptions = defaultOptions

    var user: User = defaultUser
}
