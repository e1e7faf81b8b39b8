/*
 * Suspends while Estado.sair is collected, routing each value through a SairCollector.
 */
package com.dalvelio.gps

internal suspend fun MainActivity.coletarSair() {
    Estado.sair.collect(SairCollector(this))
}
