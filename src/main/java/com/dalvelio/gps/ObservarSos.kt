package com.dalvelio.gps

/**
 * Suspends the caller while collecting; cancel its coroutine to stop.
 */
private suspend fun observarSos(activity: MainActivity) = Estado.sos.collect(SosCollector(activity))
