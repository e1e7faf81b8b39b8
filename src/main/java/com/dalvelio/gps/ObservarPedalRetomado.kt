package com.dalvelio.gps

/**
 * Suspends while collecting; the collector resets each true back to false.
 */
private suspend fun observarPedalRetomado(activity: MainActivity) = Estado.pedalRetomado.collect(PedalRetomadoCollector(activity))
