/*
 * When Estado.pedalRetomado turns true, clears it and calls the activity's perguntarPedalRetomado.
 */
package com.dalvelio.gps

import kotlinx.coroutines.flow.FlowCollector

internal class PedalRetomadoCollector(private val activity: MainActivity) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            // Resetting to false before asking makes the prompt run once for each time the flag is
            // raised; false emissions do nothing.
            Estado.pedalRetomado.value = false
            activity.perguntarPedalRetomado()
        }
    }
}
