/*
 * Forwards each non-null location emitted by the flow to the activity's mostrarEu.
 */
package com.dalvelio.gps

import android.location.Location

import kotlinx.coroutines.flow.FlowCollector

internal class LocalCollector(private val activity: MainActivity) : FlowCollector<Location?> {

    override suspend fun emit(value: Location?) {
        // A null emission is dropped without calling the activity.
        value?.let(activity::mostrarEu)
    }
}
