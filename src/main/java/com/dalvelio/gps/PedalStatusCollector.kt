/*
 * Each Pedal emission triggers the activity's atualizarStatus; the emitted value itself is
 * ignored.
 */
package com.dalvelio.gps

import kotlinx.coroutines.flow.FlowCollector

internal class PedalStatusCollector(
    private val activity: MainActivity
) : FlowCollector<Pedal> {

    override suspend fun emit(value: Pedal) {
        activity.atualizarStatus()
    }
}
