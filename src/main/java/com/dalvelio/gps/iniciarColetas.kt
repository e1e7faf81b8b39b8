package com.dalvelio.gps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each collector runs in a separate child coroutine so a never-ending loop or collect cannot block
 * the others; cancelling this scope stops all of them.
 */
internal fun CoroutineScope.iniciarColetas(activity: MainActivity) {
    launch { activity.coletar1() }
    launch { activity.coletar2() }
    launch { activity.coletar3() }
    launch { activity.coletar4() }
    launch { activity.coletar5() }
    launch { activity.coletarSair() }
    launch { activity.atualizarPedalContinuo() }
    launch { activity.coletarPedal() }
    launch { activity.coletarAviso() }
    launch { activity.coletar10() }
}
