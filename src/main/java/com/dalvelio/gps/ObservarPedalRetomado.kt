/*
 * Collects Estado.pedalRetomado into the activity's prompt; never returns normally, ending only on
 * cancellation.
 */
package com.dalvelio.gps

internal suspend fun observarPedalRetomado(activity: MainActivity): Nothing = Estado.pedalRetomado.collect(PedalRetomadoCollector(activity))
