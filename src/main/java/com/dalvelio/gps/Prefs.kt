/*
 * Wraps one private SharedPreferences file that holds the login session, a dismissed version
 * string and a start timestamp. Missing keys read as an empty string, 0 or 0L.
 */
package com.dalvelio.gps

import android.content.Context

object Prefs {
    private fun sp(c: Context) = c.getSharedPreferences("dalvelio", Context.MODE_PRIVATE)

    fun token(c: Context) = sp(c).getString("token", "") ?: ""
    fun nome(c: Context) = sp(c).getString("nome", "") ?: ""
    fun meuId(c: Context) = sp(c).getInt("id", 0)

    fun salvarLogin(c: Context, token: String, id: Int, nome: String) {
        sp(c).edit().putString("token", token).putInt("id", id).putString("nome", nome).apply()
    }

    fun sair(c: Context) {
        // Removes only the login keys, so versao_dispensada and pedal_inicio are kept after
        // logout.
        sp(c).edit().remove("token").remove("id").remove("nome").apply()
    }

    fun versaoDispensada(c: Context) = sp(c).getString("versao_dispensada", "") ?: ""
    fun setVersaoDispensada(c: Context, v: String) {
        sp(c).edit().putString("versao_dispensada", v).apply()
    }

    fun pedalInicio(c: Context) = sp(c).getLong("pedal_inicio", 0)
    fun setPedalInicio(c: Context, v: Long) { sp(c).edit().putLong("pedal_inicio", v).apply() }
}
