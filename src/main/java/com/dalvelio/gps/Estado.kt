/*
 * Holds app-wide state as MutableStateFlow objects inside a singleton, each starting from a
 * neutral value such as null, an empty list, false or an empty string. Code that writes a flow's
 * value is seen by everything collecting it. lerMembros and lerSos turn JSON arrays into Membro
 * and Sos lists.
 */
package com.dalvelio.gps

import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

// Estado compartilhado do app, em StateFlows.
object Estado {
    val local = MutableStateFlow<Location?>(null)
    val membros = MutableStateFlow<List<Membro>>(emptyList())
    val sos = MutableStateFlow<List<Sos>>(emptyList())
    val pedal = MutableStateFlow(Pedal(false, 0, 0.0, 0.0))
    val mensagem = MutableStateFlow<String?>(null)
    val conectado = MutableStateFlow(true)
    val sair = MutableStateFlow(false)
    val meuStatus = MutableStateFlow("")
    val pedalRetomado = MutableStateFlow(false)
    val aviso = MutableStateFlow<Pair<Int, String>?>(null)

    /**
     * A null array gives an empty list. Each element must be a JSON object, because getJSONObject
     * throws and aborts the whole list. Missing fields take the opt defaults: {"id":3} gives NaN
     * lat and lng, velKmh 0.0, bateria -1, haSeg 0, and empty strings.
     */
    fun lerMembros(a: JSONArray?): List<Membro> {
        if (a == null) return emptyList()
        val out = mutableListOf<Membro>()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            out += Membro(
                id = o.optInt("id"),
                nome = o.optString("nome"),
                iniciais = o.optString("iniciais"),
                lat = o.optDouble("lat"),
                lng = o.optDouble("lng"),
                velKmh = o.optDouble("vel_kmh", 0.0),
                pedalando = o.optBoolean("pedalando"),
                eu = o.optBoolean("eu"),
                haSeg = o.optInt("ha_seg"),
                bateria = o.optInt("bateria", -1),
                foto = o.optString("foto"))
        }
        return out
    }

    /**
     * Same rules as lerMembros, but with no explicit defaults: missing coordinates become NaN,
     * missing ints 0 and missing strings "".
     */
    fun lerSos(a: JSONArray?): List<Sos> {
        if (a == null) return emptyList()
        val out = mutableListOf<Sos>()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            out += Sos(
                id = o.optInt("id"),
                usuarioId = o.optInt("usuario_id"),
                nome = o.optString("nome"),
                lat = o.optDouble("lat"),
                lng = o.optDouble("lng"),
                haSeg = o.optInt("ha_seg"),
                eu = o.optBoolean("eu"),
                contato = o.optString("contato"),
                contatoFone = o.optString("contato_fone"))
        }
        return out
    }
}
