/*
 * Tests the map screen: riders from the sync shown as markers and counted, the offline status, the
 * follow button's tint, and the nearby list that opens a rider panel with a route. The list test
 * first cuts off the router by pointing "dalvelio.rota" at a closed port, so only a straight-line
 * distance can be shown. It then restores the router and moves the user to get a routed answer.
 */
package com.dalvelio.gps

import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

class MapaTest : Base() {

    @Test
    fun syncMostraOsOutrosNoMapaEOsConta() {
        val mapa = abrirMapa()
        // Two other riders from the stub plus the user's own marker make the three titles checked
        // below.
        assertTrue(mapa.texto(R.id.txtStatus).startsWith("2 dalvelio no mapa"))
        assertEquals("2", mapa.texto(R.id.btnLista))
        assertEquals(setOf("Você", "Bruno Lima", "Carla Dias"), mapa.marcadores().toSet())
    }

    @Test
    fun semServidorDizSemInternet() {
        val mapa = abrirMapa()
        // Once the stub stops, the next sync fails and the status text must carry the offline
        // suffix.
        servidor.parar()
        sincronizar(mapa)
        assertTrue(mapa.texto(R.id.txtStatus).contains("(sem internet)"))
    }

    @Test
    fun arrastarSoltaACameraEAMiraVoltaASeguir() {
        val mapa = abrirMapa()
        val mira = mapa.findViewById<MaterialButton>(R.id.btnCentro)
        assertEquals(Color.parseColor("#1E6FD9"), mira.iconTint!!.defaultColor)
        val agora = SystemClock.uptimeMillis()
        // A single ACTION_MOVE counts as a drag that stops the camera following, which changes the
        // aim button's tint.
        mapa.findViewById<MapView>(R.id.mapa).dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_MOVE, 10f, 10f, 0))
        assertEquals(mapa.getColor(R.color.tinta), mira.iconTint!!.defaultColor)
        mapa.tocar(R.id.btnCentro)
        assertEquals(Color.parseColor("#1E6FD9"), mira.iconTint!!.defaultColor)
    }

    @Test
    fun listaPorDistanciaAbreOPainelComARotaDaBike() {
        // From this position one rider is about 15 m away and the other 682 m, so the list is
        // ordered nearest first.
        val mapa = abrirMapa(-17.6886, -42.5139)
        System.setProperty("dalvelio.rota", "http://127.0.0.1:1")
        mapa.tocar(R.id.btnLista)
        assertEquals(listOf("Carla Dias (15 m)", "Bruno Lima (682 m), pedalando"), itens())
        item(1)
        assertEquals(View.VISIBLE, mapa.findViewById<View>(R.id.painelSel).visibility)
        assertEquals("Bruno Lima", mapa.texto(R.id.txtSelNome))
        assertEquals("18", mapa.texto(R.id.txtSelVel))
        assertEquals("gravando pedal · agora · bateria 64%", mapa.texto(R.id.txtSelInfo))
        // With the router unreachable, the panel falls back to straight-line distance and
        // direction, drawn as a dashed line because pathEffect is set.
        esperar { mapa.texto(R.id.txtSelRota) == "682 m em linha reta, a sudeste" }
        val linha = mapa.findViewById<MapView>(R.id.mapa).overlays.filterIsInstance<Polyline>().single()
        assertNotNull(linha.outlinePaint.pathEffect)
        // the router answers once one end has moved over 40 m
        System.setProperty("dalvelio.rota", servidor.base)
        // 0.0004 degrees of latitude is about 44 m, which is over the 40 m threshold, so a new
        // route request goes out.
        posicao(-17.6890, -42.5139, seg = 10)
        esperar { mapa.texto(R.id.txtSelRota).contains("pelo caminho") }
        assertEquals("648 m pelo caminho  ·  ~3 min de bike", mapa.texto(R.id.txtSelRota))
        // The routed path is drawn solid on the same Polyline, so the dash effect is gone.
        assertNull(linha.outlinePaint.pathEffect)
        mapa.tocar(R.id.btnSelRota)
        assertEquals("google.navigation:q=-17.6935,-42.51&mode=b", mapa.proxima()!!.dataString)
        mapa.tocar(R.id.btnSelFechar)
        assertEquals(View.GONE, mapa.findViewById<View>(R.id.painelSel).visibility)
    }
}
