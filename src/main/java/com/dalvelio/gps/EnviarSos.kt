package com.dalvelio.gps

import android.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Envia o pedido de socorro com a última posição conhecida, se houver.
internal suspend fun MainActivity.enviarSosCompleto(token: String, tipo: String, ultima: Location?) {
    withContext(Dispatchers.IO) {
        // With no last known position, latitude and longitude are sent as null.
        runCatching { Api.sos(token, tipo, ultima?.latitude, ultima?.longitude) }
    }
        .onSuccess { r ->
            aviso(r.optString("msg"))
            // The GPS service starts only after the request succeeds.
            GpsService.comando(this, GpsService.INICIAR)
        }
        .onFailure {
            // Falha que não veio da API: sem rede, orienta a ligar para a emergência.
            val msg = if (it is Api.ApiErro) it.message ?: "Erro"
                      else "Sem internet: ligue 192 (SAMU) ou 193 (Bombeiros)."
            aviso(msg)
        }
}
