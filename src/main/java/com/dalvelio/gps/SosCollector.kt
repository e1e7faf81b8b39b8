/*
 * Hands every emitted Sos list, empty ones included, to the activity's mostrarSos.
 */
package com.dalvelio.gps

import kotlinx.coroutines.flow.FlowCollector

internal class SosCollector(private val activity: MainActivity) : FlowCollector<List<Sos>> {

    override suspend fun emit(value: List<Sos>) {
        activity.mostrarSos(value)
    }
}
