/*
 * Suspends while Estado.aviso is collected, routing each value through an AvisoCollector.
 */
package com.dalvelio.gps

internal suspend fun MainActivity.coletarAviso() {
    Estado.aviso.collect(AvisoCollector(this))
}
