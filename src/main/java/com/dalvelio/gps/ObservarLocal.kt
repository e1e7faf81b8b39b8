/*
 * Collects Estado.local into the activity's location display; never returns normally, ending only
 * on cancellation.
 */
package com.dalvelio.gps

internal suspend fun observarLocal(activity: MainActivity): Nothing = Estado.local.collect(LocalCollector(activity))
