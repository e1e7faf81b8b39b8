package com.dalvelio.gps

/**
 * Suspends while collecting; cancel the calling coroutine to stop location updates.
 */
private suspend fun observarLocal(activity: MainActivity) = Estado.local.collect(LocalCollector(activity))
