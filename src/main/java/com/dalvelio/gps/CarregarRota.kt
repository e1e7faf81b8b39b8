/*
 * Fetches one route by id off the main thread, converts its point pairs to map coordinates and
 * passes name and points to desenharRota. Only the Api.rota call is inside runCatching, so only
 * its failure reaches Telas.erro.
 */
package com.dalvelio.gps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint

// ── Rota da web: baixa e desenha ─────────────────────────────
internal suspend fun MainActivity.carregarRotaCompleta(token: String, id: Int) {
    withContext(Dispatchers.IO) { runCatching { Api.rota(token, id) } }
        .onSuccess { r ->
            val j = r.getJSONObject("rota")
            val arr = j.getJSONArray("pontos")
            val pontos = ArrayList<GeoPoint>()
            for (i in 0 until arr.length()) {
                val p = arr.getJSONArray(i)
                // Each point is a two-element array read as latitude, then longitude; for example,
                // [-23.5, -46.6] becomes GeoPoint(-23.5, -46.6).
                pontos += GeoPoint(p.getDouble(0), p.getDouble(1))
            }
            desenharRota(j.optString("nome"), pontos)
        }
        .onFailure { Telas.erro(this, it) }
}
