/*
 * Forwards an integer as a percent label, so 42 becomes "42%".
 */
package com.alrovo.animalitos.controllers

internal suspend fun unpackProgress(i: Int, onProgress: suspend (String) -> Unit) {
    onProgress("$i%")
}
