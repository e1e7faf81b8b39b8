/*
 * Shows each non-null message from Estado.mensagem as a warning on the activity.
 */
package com.dalvelio.gps

import kotlinx.coroutines.flow.FlowCollector

internal class MensagemCollector(private val activity: MainActivity) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        value?.let {
            // Setting the flow back to null consumes the message so the same text can be posted
            // again and still emit; the null emission that follows is then skipped by the let.
            Estado.mensagem.value = null
            with(activity) { aviso(it) }
        }
    }
}
