/*
 * Collects Estado.mensagem into the activity's warnings; never returns normally, ending only on
 * cancellation.
 */
package com.dalvelio.gps

internal suspend fun observarMensagem(activity: MainActivity): Nothing = Estado.mensagem.collect(MensagemCollector(activity))
