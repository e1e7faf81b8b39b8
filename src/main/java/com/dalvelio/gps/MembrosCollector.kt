/*
 * Passes every emitted member list, empty lists included, straight to the activity's
 * mostrarMembros.
 */
package com.dalvelio.gps

import kotlinx.coroutines.flow.FlowCollector

internal class MembrosCollector(private val activity: MainActivity) : FlowCollector<List<Membro>> {

    override suspend fun emit(value: List<Membro>) {
        activity.mostrarMembros(value)
    }
}
