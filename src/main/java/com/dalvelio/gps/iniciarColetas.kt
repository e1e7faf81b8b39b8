/*
 * Launches ten sibling coroutines in the given scope, one per observer or collector; cancelling
 * that scope stops every one.
 */
package com.dalvelio.gps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.iniciarColetas(activity: MainActivity) {
    launch { observarConectado(activity) }
    launch { observarLocal(activity) }
    launch { observarMembros(activity) }
    launch { observarMensagem(activity) }
    launch { observarPedalRetomado(activity) }
    launch { activity.coletarSair() }
    // This loop never returns, so it needs its own coroutine.
    launch { activity.atualizarPedalContinuo() }
    launch { activity.coletarPedal() }
    launch { activity.coletarAviso() }
    launch { observarSos(activity) }
}
