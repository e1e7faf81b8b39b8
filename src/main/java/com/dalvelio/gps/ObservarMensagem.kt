package com.dalvelio.gps

/**
 * Suspends while collecting; the collector consumes each message by nulling it.
 */
private suspend fun observarMensagem(activity: MainActivity) = Estado.mensagem.collect(MensagemCollector(activity))
