/*
 * Singleton holding the latest current-data response, which stays null until something assigns it.
 */
package com.alrovo.animalitos.controllers

import com.alrovo.animalitos.http.serializations.CurrentDataResponse

object CurrentDataStore {
    var data: CurrentDataResponse? = null
}
