/*
 * Holds one process-wide flag, written through setUnstable and observed through the read-only
 * unstable StateFlow.
 */
package com.alrovo.animalitos.http

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkStatus {
    private val _unstable = MutableStateFlow(false)

    val unstable: StateFlow<Boolean> = _unstable.asStateFlow()

    fun setUnstable(value: Boolean) {
        // StateFlow skips equal values, so repeats notify no one.
        _unstable.value = value
    }
}
