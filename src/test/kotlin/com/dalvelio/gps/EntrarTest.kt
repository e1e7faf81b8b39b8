/*
 * Tests the login screen: its texts and links, form validation against the stub server, and the
 * direct jump to the map when a token is already stored. The results are read back from Prefs and
 * from the next activity the screen starts.
 */
package com.dalvelio.gps

import android.content.Intent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EntrarTest : Base() {

    @Test
    fun lancadorAbreFormularioComOGrupoEAVersao() {
        val login = abrir(LoginActivity::class.java)
        esperar { login.texto(R.id.txtSlogan) == "Pedal em grupo, ninguém fica para trás" }
        assertEquals("Versão 1.0", login.texto(R.id.txtVersao))
        // Only this screen is open, so the visible-screen counter kept by Visibilidade must read
        // 1.
        assertEquals(1, Visibilidade.visiveis)
        // Each button must open the site page named after it, as a view intent whose data is that
        // page's address.
        for ((botao, pagina) in listOf(R.id.btnCriarConta to "cadastro", R.id.btnEsqueci to "esqueci", R.id.btnPrivacidade to "privacidade")) {
            login.tocar(botao)
            assertEquals("https://app-gps.example/$pagina.php", login.proxima()!!.dataString)
        }
    }

    @Test
    fun entrarRecusaCampoVazioESenhaErradaEGuardaOLogin() {
        val login = abrir(LoginActivity::class.java)
        fun tentar(email: String, senha: String) {
            login.findViewById<EditText>(R.id.edtEmail).setText(email)
            login.findViewById<EditText>(R.id.edtSenha).setText(senha)
            login.tocar(R.id.btnEntrar)
            // Waiting for the progress bar to hide makes sure the attempt has finished before the
            // error text or the next screen is read.
            esperar { login.findViewById<View>(R.id.progresso).visibility == View.GONE }
        }
        tentar("ana@dalvelio.example", "")
        assertEquals("Preencha e-mail e senha.", login.texto(R.id.txtErro))
        tentar("ana@dalvelio.example", "errada")
        assertEquals("E-mail ou senha incorretos.", login.texto(R.id.txtErro))
        tentar("ana@dalvelio.example", "pedal123")
        assertEquals(MainActivity::class.java.name, login.proxima()!!.component!!.className)
        // A successful login stores the user's id, name and a non-empty token, the same fields
        // that Base.entrar saves.
        assertEquals(1, Prefs.meuId(app))
        assertEquals("Ana Souza", Prefs.nome(app))
        assertTrue(Prefs.token(app).isNotEmpty())
    }

    @Test
    fun tokenGuardadoVaiDiretoAoMapa() {
        entrar()
        val login = abrir(LoginActivity::class.java)
        // With a stored token the login screen finishes itself and starts the map right away.
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, login.proxima()!!.component!!.className)
    }
}
