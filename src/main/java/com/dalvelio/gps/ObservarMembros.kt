package com.dalvelio.gps

/**
 * Suspends the caller while collecting; each member list reaches mostrarMembros.
 */
private suspend fun observarMembros(activity: MainActivity) = Estado.membros.collect(MembrosCollector(activity))
