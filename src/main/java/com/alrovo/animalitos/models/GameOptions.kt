package com.alrovo.animalitos.models

/**
 * The game shown on this device and the language of its texts, as a language tag such as "es".
 */
data class GameOptions(val gameId: String, val lang: String)
