/*
 * Runs Atualizacao.verificar for the given activity, always passing true as its flag.
 */
package com.dalvelio.gps

import android.app.Activity

internal suspend fun verificarAtualizacao(activity: Activity) {
    Atualizacao.verificar(activity, true)
}
