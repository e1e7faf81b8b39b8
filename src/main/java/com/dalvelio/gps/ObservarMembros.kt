/*
 * Collects Estado.membros into the activity's member list; never returns normally, ending only on
 * cancellation.
 */
package com.dalvelio.gps

internal suspend fun observarMembros(activity: MainActivity): Nothing = Estado.membros.collect(MembrosCollector(activity))
