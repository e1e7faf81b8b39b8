/*
 * Collects Estado.sos into the activity's mostrarSos; never returns normally, ending only on
 * cancellation.
 */
package com.dalvelio.gps

internal suspend fun observarSos(activity: MainActivity): Nothing = Estado.sos.collect(SosCollector(activity))
