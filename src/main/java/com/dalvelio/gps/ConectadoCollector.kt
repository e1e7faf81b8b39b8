/*
 * Refreshes the activity's status display on every Boolean emitted, whatever the value is.
 */
package com.dalvelio.gps

import kotlinx.coroutines.flow.FlowCollector

internal class ConectadoCollector(private val activity: MainActivity) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        activity.atualizarStatus()
    }
}
