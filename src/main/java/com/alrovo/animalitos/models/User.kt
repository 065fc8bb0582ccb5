package com.alrovo.animalitos.models

/**
 * Sign-in credentials; the password is kept plain and hashed only when sent.
 */
data class User(val login: String, val password: String)
