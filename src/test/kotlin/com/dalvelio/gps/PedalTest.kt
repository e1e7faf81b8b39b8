/*
 * Tests ride recording. A ride starts from the map button and gets its GPS fixes from Base.pedalar
 * and posicao. Its distance appears on the panel and in the foreground notification. Ending the
 * ride sends a GPX through the API, and when sending fails the GPX stays in PedalStore's pending
 * list. The tests also cover the filters for GPS jumps and inaccurate fixes, rides that are too
 * short, rejection by the server, and a ride left open by a killed process. Such a ride is resumed
 * with a question or, after 12 hours, closed and sent.
 */
package com.dalvelio.gps

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PedalTest : Base() {

    private fun painel(mapa: MainActivity): String {
        // One second of main-looper time lets the panel's periodic refresh run before the text is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return mapa.texto(R.id.txtKm)
    }

    private fun encerrar(mapa: MainActivity) {
        mapa.tocar(R.id.btnPedal)
        assertEquals("Encerrar pedal?", titulo())
        botao(BUTTON_POSITIVE)
    }

    @Test
    fun gravaEnviaOGpxEOPedalApareceNoStatus() {
        val mapa = abrirMapa()
        mapa.tocar(R.id.btnPedal)
        // Starting a ride shows the battery dialog first; dismissing it leaves recording on.
        assertEquals("Tela desligada e bateria", titulo())
        ShadowDialog.getLatestDialog().dismiss()
        pedalar(0, 12)
        // Twelve points 0.0009 degrees apart make 11 steps of about 100 m, which shows as 1,10 km.
        assertEquals("1,10 km", painel(mapa))
        assertEquals(View.VISIBLE, mapa.findViewById<View>(R.id.painelPedal).visibility)
        assertEquals("Encerrar pedal", mapa.texto(R.id.btnPedal))
        val notif = shadowOf(servico!!.get()).lastForegroundNotification
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.any {
            it.extras.getCharSequence("android.text").toString().startsWith("1,1 km em 0 min.") })
        assertEquals("Dalvelio GPS", notif.extras.getCharSequence("android.title").toString())

        encerrar(mapa)
        // The points span 11 × 10 s = 110 s of fix time, which is reported as 1 min.
        esperarMensagem("Pedal recebido: 1,1 km em 1 min.")
        assertTrue(PedalStore.pendentes(app).isEmpty())
        painel(mapa)
        assertEquals("Iniciar pedal", mapa.texto(R.id.btnPedal))
        val status = abrir(StatusActivity::class.java)
        esperar { status.findViewById<View>(R.id.conteudo).visibility == View.VISIBLE }
        val pedais = textos(status.findViewById(R.id.listaPedais))
        // The newest entry's first text is its title and its third the status that waits for the
        // board.
        assertTrue(pedais.toString(), pedais.take(3)[0].startsWith("Pedal de ") && pedais[2] == "● Aguardando a diretoria")
    }

    @Test
    fun saltoDoGpsEPontoImprecisoNaoSomamDistancia() {
        val mapa = abrirMapa()
        iniciarPedal(mapa)
        pedalar(0, 2)
        // This fix is about 2.4 km north of the start and only 10 s later, so it is a jump.
        posicao(-17.6700, -42.5118, seg = 20)
        posicao(-17.6912 - 0.0018, -42.5118, seg = 30)
        posicao(-17.6912 - 0.0027, -42.5118, seg = 40, precisao = 50f)
        // Only the first 100 m step counts; the jump, the return from it and the fix with 50 m
        // accuracy add nothing.
        assertEquals("0,10 km", painel(mapa))
    }

    @Test
    fun pedalComMenosDeDezPontosNaoEGuardado() {
        val mapa = abrirMapa()
        iniciarPedal(mapa)
        // Nine points, one fewer than the ten that PedalStore requires.
        pedalar(0, 9)
        encerrar(mapa)
        esperarMensagem("Pedal muito curto")
        assertTrue(PedalStore.pendentes(app).isEmpty())
    }

    @Test
    fun semInternetGuardaEOMenuEnviaDepois() {
        val mapa = abrirMapa()
        iniciarPedal(mapa)
        pedalar(0, 12)
        System.setProperty("dalvelio.api", "http://127.0.0.1:1")
        encerrar(mapa)
        esperarMensagem("Sem internet agora. O pedal ficou guardado")
        assertEquals(1, PedalStore.pendentes(app).size)
        System.setProperty("dalvelio.api", servidor.base)
        val aviso = menu(mapa).findViewById<TextView>(R.id.menuAviso)
        assertEquals("Enviar 1 pedal guardado no celular", aviso.text.toString())
        aviso.performClick()
        esperarMensagem("Pedal recebido")
        assertTrue(PedalStore.pendentes(app).isEmpty())
    }

    @Test
    fun servidorQueRecusaDeVezApagaOPedal() {
        val mapa = abrirMapa()
        iniciarPedal(mapa)
        // A step of 0.0003 degrees is about 33 m, so 11 steps make about 0,37 km; the stub refuses
        // that for good, and the ride is then deleted rather than kept as pending.
        pedalar(0, 12, passo = 0.0003)
        encerrar(mapa)
        esperarMensagem("Pedal curto demais para contar (0,37 km).")
        assertTrue(PedalStore.pendentes(app).isEmpty())
    }

    /** a ride of 12 points left open since [inicio], as a killed process leaves it; then the map and its service. */
    private fun abrirComPedalGuardado(inicio: Long): MainActivity {
        entrar()
        // A nonzero start time in Prefs together with an open track file stands for a ride the
        // process never closed.
        Prefs.setPedalInicio(app, inicio)
        PedalStore.iniciar(app)
        repeat(12) { PedalStore.adicionar(app, -17.6912 - it * 0.0009, -42.5118, 0.0, inicio + it * 10_000L) }
        return abrir(MainActivity::class.java).also { iniciarServico() }
    }

    @Test
    fun reinicioComPedalGuardadoRetomaEPergunta() {
        // Started 30 minutes ago, under the 12-hour limit, so the app asks whether to continue.
        val mapa = abrirComPedalGuardado(t0 - 30 * 60_000)
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Pedal em andamento", titulo())
        assertTrue(mensagem().endsWith("(1,1 km). Quer continuar gravando ou encerrar e salvar?"))
        assertEquals("1,10 km", painel(mapa))
        // The negative button ends the ride and saves it, which sends it right away.
        botao(BUTTON_NEGATIVE)
        esperarMensagem("Pedal recebido: 1,1 km em 1 min.")
    }

    @Test
    fun pedalAbertoHaMaisDe12hEEncerradoEEnviado() {
        // Started 13 hours ago, past the limit, so the ride is closed and sent without asking, and
        // pedalInicio goes back to 0.
        val mapa = abrirComPedalGuardado(t0 - 13 * 3600_000L)
        esperarMensagem("Pedal recebido")
        // Other dialogs can follow this one, so all shown dialogs are searched for the notice
        // about the old ride.
        assertTrue(ShadowDialog.getShownDialogs().any { (it as? androidx.appcompat.app.AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Um pedal antigo tinha ficado aberto") == true })
        painel(mapa)
        assertEquals("Iniciar pedal", mapa.texto(R.id.btnPedal))
        assertEquals(0L, Prefs.pedalInicio(app))
    }
}
