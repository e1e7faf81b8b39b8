/*
 * Passes every emitted Int/String pair, null included, unchanged to the activity's mostrarAviso.
 */
package com.dalvelio.gps

import kotlinx.coroutines.flow.FlowCollector

internal class AvisoCollector(
    private val activity: MainActivity
) : FlowCollector<Pair<Int, String>?> {

    override suspend fun emit(value: Pair<Int, String>?) {
        activity.mostrarAviso(value)
    }
}
