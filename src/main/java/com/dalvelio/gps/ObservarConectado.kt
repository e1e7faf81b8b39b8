/*
 * Collects Estado.conectado into the activity's status refresh; never returns normally, ending
 * only on cancellation.
 */
package com.dalvelio.gps

internal suspend fun observarConectado(activity: MainActivity): Nothing = Estado.conectado.collect(ConectadoCollector(activity))
