/*
 * When Estado.sair turns true, clears it and sends the activity to login through irLogin.
 */
package com.dalvelio.gps

import kotlinx.coroutines.flow.FlowCollector

internal class SairCollector(private val activity: MainActivity) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            // Clearing first keeps the navigation one-shot, so only a later true triggers it
            // again.
            Estado.sair.value = false
            activity.irLogin()
        }
    }
}
