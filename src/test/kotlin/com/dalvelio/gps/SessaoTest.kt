/*
 * Tests the session lifecycle: logout blocked during a ride, a session ended on the server,
 * stopping from the notification, removing the app from recents, and the update prompts. noMapa
 * logs in as a second account and syncs to see whether a name still appears among the members.
 * That is how the tests confirm the server learned the user left.
 */
package com.dalvelio.gps

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.LocationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SessaoTest : Base() {
    /**
     * The name is matched with its JSON quotes, so it must be a whole string value in the members
     * array.
     */
    private fun noMapa(quem: String) = Api.sync(Api.login("bruno@dalvelio.example", "bike456", "teste").getString("token"), emptyMap())
        .getJSONArray("membros").toString().contains("\"$quem\"")

    @Test
    fun sairERecusadoPedalandoEDepoisEncerraASessao() {
        val mapa = abrirMapa()
        val token = Prefs.token(app)
        iniciarPedal(mapa)
        menu(mapa).findViewById<TextView>(R.id.menuSair).performClick()
        ocioso()
        assertEquals("Encerre o pedal antes de sair da conta.", mensagem())
        // Ending the ride through the service's command is what allows the logout to go ahead.
        GpsService.comando(app, GpsService.PEDAL_ENCERRAR)
        menu(mapa).findViewById<TextView>(R.id.menuSair).performClick()
        esperar { mapa.proxima()?.component?.className == LoginActivity::class.java.name }
        assertEquals("", Prefs.token(app))
        assertTrue(shadowOf(servico!!.get()).isStoppedBySelf)
        // After logout the old token is refused with an ApiErro whose sair flag is set.
        assertTrue(runCatching { Api.perfil(token) }.exceptionOrNull().let { it is Api.ApiErro && it.sair })
        assertFalse(noMapa("Ana Souza"))
    }

    @Test
    fun sessaoEncerradaNoServidorVoltaAoLogin() {
        val mapa = abrirMapa()
        // The session ends on the server behind the app's back, so the next sync must clear the
        // token and send the user to login.
        Api.sair(Prefs.token(app))
        sincronizar(mapa)
        esperar { mapa.proxima()?.component?.className == LoginActivity::class.java.name }
        assertEquals("", Prefs.token(app))

        // A stored token that the server does not know makes other screens send the user to login
        // as well.
        Prefs.salvarLogin(app, "terminado", 1, "Ana Souza")
        val status = abrir(StatusActivity::class.java)
        esperar { status.isFinishing }
        assertEquals(LoginActivity::class.java.name, status.proxima()!!.component!!.className)
    }

    @Test
    fun pararNaNotificacaoDesligaOGpsEAvisaOServidor() {
        // Threads alive before the map opens, so that afterwards the service's own worker can be
        // singled out.
        val antes = Thread.getAllStackTraces().keys
        abrirMapa()
        assertTrue(noMapa("Ana Souza"))
        val notificacao = shadowOf(servico!!.get()).lastForegroundNotification
        val parar = notificacao.actions.single { it.title == "Parar" }.actionIntent
        // Delivers the notification's "Parar" intent to the service as a new start command.
        iniciarServico(shadowOf(parar).savedIntent)
        assertTrue(shadowOf(servico!!.get()).isStoppedBySelf)
        // After stopping, no location listener may remain registered.
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners.isEmpty())
        esperar { !noMapa("Ana Souza") }
        // the service's worker thread ends with it, as Android destroys a service that stopped itself
        val trabalhador = (Thread.getAllStackTraces().keys - antes).single { it.name.startsWith("pool-") }
        servico!!.destroy()
        esperar { !trabalhador.isAlive }
    }

    @Test
    fun fecharNasRecentesParaSoForaDoPedal() {
        val mapa = abrirMapa()
        iniciarPedal(mapa)
        // While a ride is recording, removing the task keeps the service running; after the ride
        // ends, the same call stops it.
        servico!!.get().onTaskRemoved(null)
        assertFalse(shadowOf(servico!!.get()).isStoppedBySelf)
        GpsService.comando(app, GpsService.PEDAL_ENCERRAR)
        servico!!.get().onTaskRemoved(null)
        assertTrue(shadowOf(servico!!.get()).isStoppedBySelf)
        esperar { !noMapa("Ana Souza") }
    }

    @Test
    fun atualizacaoNovaDepoisObrigatoriaEJaAtualizada() {
        val mapa = abrirMapa()
        bloco(mapa, 6)
        esperarMensagem("Você já está com a versão mais nova (1.0).")
        val versao = servidor.dados.getJSONObject("versao").put("versao", "1.1").put("codigo", 2)
        bloco(mapa, 6)
        esperarMensagem("Versão 1.1 (você tem a 1.0), 9 MB.")
        assertEquals("Nova versão disponível", titulo())
        botao(BUTTON_NEGATIVE)
        // Declining stores the dismissed version, so resuming does not ask again, but the menu
        // still offers the update.
        assertEquals("1.1", Prefs.versaoDispensada(app))
        assertEquals("Nova versão 1.1 disponível: toque para atualizar", menu(mapa).findViewById<TextView>(R.id.menuAviso).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        val vistos = ShadowDialog.getShownDialogs().size
        // Pause and resume, a sync and a short wait would show the dialog if it were due, so the
        // count of shown dialogs must not change.
        controle.pause().resume()
        sincronizar(mapa)
        Thread.sleep(300)
        ocioso()
        assertEquals(vistos, ShadowDialog.getShownDialogs().size)

        // Marking the version mandatory brings the prompt back even after a dismissal.
        versao.put("versao", "1.2").put("codigo", 3).put("obrigatoria", true)
        controle.pause().resume()
        sincronizar(mapa)
        esperarMensagem("Esta atualização é necessária para continuar usando o app.")
        botao(BUTTON_POSITIVE)
        // The positive button opens the APK from the stub's base address.
        assertEquals(servidor.base + "/app.apk", mapa.proxima()!!.dataString)
        controle.pause().resume()
        // A mandatory update reappears on every resume, even after the user has acted on it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
    }
}
