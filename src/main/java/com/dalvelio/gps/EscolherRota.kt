/*
 * Fetches the group's routes off the main thread, builds one label per route and lists them in a
 * dialog. Tapping an item calls carregarRota with that route's id, and a failed fetch goes to
 * Telas.erro.
 */
package com.dalvelio.gps

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.buscarRotasDoGrupo(token: String) {
    withContext(Dispatchers.IO) { runCatching { Api.rotas(token) } }
        .onSuccess { r ->
            val arr = r.optJSONArray("rotas")
            // A missing or empty rotas array ends here with a notice, and no dialog is shown.
            if (arr == null || arr.length() == 0) {
                aviso("Nenhuma rota com GPX cadastrada no site ainda.")
                return@onSuccess
            }
            // These lists are filled in the same order, so the dialog's which index selects the
            // matching id.
            val ids = ArrayList<Int>()
            val nomes = ArrayList<String>()
            val exibir = ArrayList<CharSequence>()
            for (i in 0 until arr.length()) {
                val it = arr.getJSONObject(i)
                ids += it.optInt("id")
                nomes += it.optString("nome")
                val km = it.optDouble("km", 0.0)
                val estr = if (it.optBoolean("favorita")) "★ " else ""
                // A favorite of 42.3 km at level "médio" shows as "★ name (42 km, médio)"; when km
                // is 0 or missing, only the level goes in the parentheses.
                exibir += "$estr${it.optString("nome")}" +
                    (if (km > 0) " (${"%.0f".format(br, km)} km, ${it.optString("nivel")})"
                     else " (${it.optString("nivel")})")
            }
            AlertDialog.Builder(this)
                .setTitle("Rotas do grupo")
                .setItems(exibir.toTypedArray()) { _, which ->
                    carregarRota(ids[which])
                }
                .setNegativeButton("Fechar", null)
                .show()
        }
        .onFailure { Telas.erro(this, it) }
}
