/*
 * Tests the map's alerts: a club notice in a banner, the user's own SOS, and another rider's SOS.
 * Each test opens the map through Base, then changes what the next sync returns, either through
 * the stub server's data or by calling Api as a second account. It then checks the banner text,
 * the markers, the dialogs and the vibrator. Vibration is checked once, reset, and checked again
 * after a further sync, so an alert that is already shown must not vibrate a second time.
 */
package com.dalvelio.gps

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowVibrator

class AlertasTest : Base() {
    /** the SOS and notice pattern: 500, 250, 500, 250, 800 ms. */
    private fun vibrou() = ShadowVibrator().milliseconds == 2300L

    @Test
    fun avisoDaDiretoriaVibraUmaVezESomeSemAviso() {
        val mapa = abrirMapa()
        val faixa = mapa.findViewById<View>(R.id.faixaAviso)
        assertEquals("📢 Aviso da diretoria: Pedal de domingo sai às 7h da praça da matriz.", mapa.texto(R.id.faixaAviso))
        assertTrue(vibrou())
        // After the reset, the next check sees only vibration caused by the repeated sync.
        ShadowVibrator.reset()
        sincronizar(mapa)
        assertFalse(vibrou())
        // With the notice gone from the stub's data, the next sync reports none, so the banner
        // must hide.
        servidor.dados.remove("aviso")
        sincronizar(mapa)
        esperar { faixa.visibility == View.GONE }
    }

    @Test
    fun sosAbreEEncerraEChegaAosOutros() {
        val mapa = abrirMapa()
        // The second account's token lets the test read the sync answer as another member sees it.
        val bruno = Api.login("bruno@dalvelio.example", "bike456", "teste").getString("token")
        mapa.tocar(R.id.btnSos)
        assertEquals("Pedir ajuda?", titulo())
        botao(BUTTON_POSITIVE)
        esperarMensagem("SOS enviado")
        esperar { mapa.texto(R.id.btnSos) == "Estou bem  ·  encerrar SOS" }
        val sos = Api.sync(bruno, emptyMap()).getJSONArray("sos").getJSONObject(0)
        assertEquals("Ana Souza", sos.getString("nome"))
        assertEquals(-17.6912, sos.getDouble("lat"), 1e-6)

        mapa.tocar(R.id.btnSos)
        assertEquals("Encerrar SOS?", titulo())
        botao(BUTTON_POSITIVE)
        esperarMensagem("SOS encerrado")
        esperar { mapa.texto(R.id.btnSos) == "SOS  ·  pedir ajuda" }
        assertEquals(0, Api.sync(bruno, emptyMap()).getJSONArray("sos").length())

        // A closed local port makes the SOS request fail, so the offline message with the
        // emergency numbers is expected.
        System.setProperty("dalvelio.api", "http://127.0.0.1:1")
        mapa.tocar(R.id.btnSos)
        botao(BUTTON_POSITIVE)
        esperarMensagem("Sem internet: ligue 192 (SAMU) ou 193 (Bombeiros).")
    }

    @Test
    fun sosDeOutroMostraFaixaVibraUmaVezEOfereceAjuda() {
        val mapa = abrirMapa()
        Api.sos(Api.login("bruno@dalvelio.example", "bike456", "teste").getString("token"), "abrir", null, null)
        sincronizar(mapa)
        assertEquals("SOS: Bruno Lima pediu ajuda agora. Toque para ver.", mapa.texto(R.id.faixaSos))
        assertTrue("SOS: Bruno Lima" in mapa.marcadores())
        assertTrue(vibrou())
        ShadowVibrator.reset()
        sincronizar(mapa)
        assertFalse(vibrou())
        mapa.tocar(R.id.faixaSos)
        assertEquals(listOf("Ir até Bruno Lima", "Ligar 192 (SAMU)", "Ligar para Marta Lima"), itens())
        // Each pass reopens the banner's list, because picking an item closes the dialog; index i
        // follows the order asserted just above.
        for ((i, destino) in listOf("google.navigation:q=-17.6935,-42.51&mode=b", "tel:192", "tel:33988000202").withIndex()) {
            mapa.tocar(R.id.faixaSos)
            item(i)
            assertEquals(destino, mapa.proxima()!!.dataString)
        }
    }
}
