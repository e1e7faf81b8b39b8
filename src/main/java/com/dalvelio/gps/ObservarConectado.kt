package com.dalvelio.gps

/**
 * Suspends while collecting; each Estado.conectado emission triggers a status refresh.
 */
private suspend fun observarConectado(activity: MainActivity) = Estado.conectado.collect(ConectadoCollector(activity))
