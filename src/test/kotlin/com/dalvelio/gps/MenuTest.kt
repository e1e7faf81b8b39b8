/*
 * Tests the avatar menu sheet: its header, its grid blocks by index, and the notice line whose
 * text changes with the app's state. Blocks are reached through Base.menu and blocos, so the
 * indexes follow the list asserted in the first test. Indexes 0 to 2 open screens, 3 is the group
 * routes, 4 the battery help, 5 the site and 6 the version check. The tests also cover logout,
 * following a route and the battery advice that depends on the manufacturer.
 */
package com.dalvelio.gps

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class MenuTest : Base() {

    @Test
    fun menuMostraNomeStatusEAGradeAbreAsTelas() {
        val mapa = abrirMapa()
        val m = menu(mapa)
        assertEquals("Ana Souza", m.findViewById<TextView>(R.id.menuNome).text.toString())
        assertEquals("● Cadastro ativo", m.findViewById<TextView>(R.id.menuStatus).text.toString())
        assertEquals(listOf("Meu status\ne pedais", "Carteirinha", "Meu perfil", "Rotas do\ngrupo", "Tela desligada\ne bateria", "Abrir o site", "Versão 1.0"),
            blocos(m).map { textos(it).single() })
        for ((i, tela) in listOf(StatusActivity::class.java, CarteirinhaActivity::class.java, PerfilActivity::class.java).withIndex()) {
            val folha = menu(mapa)
            // Each of these blocks must close the sheet and then start its screen.
            blocos(folha)[i].performClick()
            assertFalse(folha.isShowing)
            assertEquals(tela.name, mapa.proxima()!!.component!!.className)
        }
        bloco(mapa, 5)
        assertEquals("https://site-do-clube.example/painel/dashboard.php", mapa.proxima()!!.dataString)
        menu(mapa).findViewById<TextView>(R.id.menuSair).performClick()
        // Waiting is needed because the login screen may start only after the logout work has
        // finished.
        esperar { mapa.proxima()?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun rotasDoGrupoDesenhamESeguemAteParar() {
        val mapa = abrirMapa()
        bloco(mapa, 3)
        // The routes dialog appears only after loading; titulo() throws while the latest dialog is
        // not an alert dialog, and runCatching counts that as not yet.
        esperar { runCatching { titulo() == "Rotas do grupo" }.getOrDefault(false) }
        assertEquals(listOf("★ Volta da represa (11 km, médio)", "Subida do Cruzeiro (4 km, difícil)"), itens())
        item(0)
        esperar { mapa.texto(R.id.txtStatus).endsWith("\nRota: Volta da represa") }
        assertTrue(mapa.marcadores().containsAll(listOf("Início: Volta da represa", "Fim: Volta da represa")))
        // The chosen route is drawn as a single line whose six points come from the stub.
        assertEquals(6, mapa.findViewById<MapView>(R.id.mapa).overlays.filterIsInstance<Polyline>().single().actualPoints.size)
        val aviso = menu(mapa).findViewById<TextView>(R.id.menuAviso)
        assertEquals("Parar de seguir: Volta da represa", aviso.text.toString())
        // While a route is followed, the notice line offers to stop it; tapping it removes both
        // the status suffix and the line.
        aviso.performClick()
        assertFalse(mapa.texto(R.id.txtStatus).contains("Rota:"))
        assertTrue(mapa.findViewById<MapView>(R.id.mapa).overlays.none { it is Polyline })
    }

    @Test
    fun bateriaExplicaPeloFabricanteEAbreOsAjustes() {
        val mapa = abrirMapa()
        // The manufacturer set on the Build shadow picks the advice text and the target of the
        // neutral button.
        ShadowBuild.setManufacturer("samsung")
        bloco(mapa, 4)
        assertTrue(mensagem().contains("Samsung: em Configurações, Aplicativos, Dalvelio GPS, Bateria"))
        botao(BUTTON_POSITIVE)
        val pedido = mapa.proxima()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.action)
        // The request names this app's own package.
        assertEquals("package:com.dalvelio.gps", pedido.dataString)
        bloco(mapa, 4)
        botao(BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, mapa.proxima()!!.action)

        ShadowBuild.setManufacturer("Xiaomi")
        bloco(mapa, 4)
        assertTrue(mensagem().contains("Início automático: ligado"))
        botao(BUTTON_NEUTRAL)
        // For this manufacturer the neutral button opens the vendor's own security app instead of
        // the app details screen.
        assertEquals("com.miui.securitycenter", mapa.proxima()!!.component!!.packageName)

        // Once the app is already exempt from battery optimization, the dialog says so instead of
        // asking.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        bloco(mapa, 4)
        assertTrue(mensagem().startsWith("✔ A economia de bateria já está liberada"))
    }
}
