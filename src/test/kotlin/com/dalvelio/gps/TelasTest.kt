/*
 * Exercises the status, card and profile screens against seeded riders. Each test signs in with
 * entrar, opens an activity through carregada and compares the views with the seed data. Expected
 * dates are built from today with dia or LocalDate.now(), so the checks hold on any day the suite
 * runs. The card and profile tests keep the token that entrar returns and call Api.perfil with it,
 * so they check the server's side as well as the screen.
 */
package com.dalvelio.gps

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TelasTest : Base() {
    /**
     * Gives the date atras days before today in the dd/MM/yyyy form the screens print, so dia(12)
     * is the date twelve days back.
     */
    private fun dia(atras: Long) = LocalDate.now().minusDays(atras).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    /**
     * Returns the activity only after its carregando view is GONE, so later assertions read the
     * loaded data and not the empty layout.
     */
    private fun <T : android.app.Activity> carregada(c: Class<T>) = abrir(c).also { a ->
        esperar { a.findViewById<View>(R.id.carregando).visibility == View.GONE }
    }

    @Test
    fun statusMostraSituacaoBarraUltimoPedalEHistorico() {
        entrar()
        val s = carregada(StatusActivity::class.java)
        assertEquals("● Ativo", s.texto(R.id.txtSituacao))
        // The rider's last validated ride is 12 days back, so under the 60-day rule 60 − 12 = 48
        // days remain, and the bar's progress of 12 matches the days already used.
        assertEquals("48 dias até o próximo pedal obrigatório", s.texto(R.id.txtFaltam))
        assertEquals(12, s.findViewById<ProgressBar>(R.id.barra).progress)
        assertEquals("Último pedal validado em ${dia(12)}. A regra é 1 pedal a cada 60 dias.", s.texto(R.id.txtUltima))
        // Each ride yields three texts (title, date with distance and duration, and status),
        // newest ride first, and a refused ride carries its reason.
        assertEquals(listOf("Volta da represa", "${dia(12)}, 32,4 km, 1h35", "● Validado",
            "Treino curto", "${dia(30)}, 4,1 km, 0h20", "● Recusado: Trilha incompleta"), textos(s.findViewById(R.id.listaPedais)))
    }

    @Test
    fun statusDeInativoPendenteELiberado() {
        // Each row is destructured through List's component functions. Inactive has its last ride
        // 80 days back, past the 60-day limit. Pending has no validated ride. The third rider is
        // active because the board released them for 15 more days.
        for ((email, senha, situacao, ultima) in listOf(
            listOf("carla@dalvelio.example", "serra789", "● Inativo", "Último pedal validado em ${dia(80)}."),
            listOf("diego@dalvelio.example", "novo2026", "● Pendente", "Nenhum pedal validado ainda."),
            listOf("elisa@dalvelio.example", "elisa000", "● Ativo", "Liberado pela diretoria até ${LocalDate.now().plusDays(15).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}."))) {
            entrar(email, senha)
            val s = carregada(StatusActivity::class.java)
            assertEquals(situacao, s.texto(R.id.txtSituacao))
            // Only the prefix is compared, and the actual text is passed as the failure message.
            assertTrue(s.texto(R.id.txtUltima), s.texto(R.id.txtUltima).startsWith(ultima))
        }
    }

    @Test
    fun carteirinhaMostraOCartaoEOQrOuOAviso() {
        val token = entrar()
        val c = carregada(CarteirinhaActivity::class.java)
        assertEquals(listOf("Dalvelio\nCapelinha", "017", "Ana Souza", "10/03/2024"),
            listOf(R.id.txtGrupo, R.id.txtNumero, R.id.txtNome, R.id.txtDesde).map { c.texto(it) })
        assertEquals("João Souza (irmão)", c.texto(R.id.txtContato))
        assertEquals("O+", c.texto(R.id.txtSangue))
        assertEquals("ALERGIA: dipirona\nSAÚDE: Asma\nPLANO: Unimed nº 0042", c.texto(R.id.txtSaude))
        assertEquals("Nasc. 12/05/1990   Atleta (33) 98800-0001   Grupo (33) 99900-1000", c.texto(R.id.txtRodape))
        val modulos = Api.perfil(token).getJSONObject("carteirinha").getJSONArray("qr").length()
        val qr = (c.findViewById<ImageView>(R.id.imgQr).drawable as BitmapDrawable).bitmap
        // The bitmap must be 12 pixels per module plus four modules of margin: a 25-row matrix
        // gives (25 + 4) × 12 = 348 pixels.
        assertEquals((modulos + 4) * 12, qr.width)
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.imgQrGrande).visibility)

        entrar("diego@dalvelio.example", "novo2026")
        val d = carregada(CarteirinhaActivity::class.java)
        assertTrue(d.texto(R.id.txtAviso).startsWith("A carteirinha fica disponível quando o seu cadastro está ativo."))
        assertEquals(View.GONE, d.findViewById<View>(R.id.conteudo).visibility)
    }

    @Test
    fun perfilCarregaRecusaNomeVazioEDataInvalidaESalva() {
        val token = entrar()
        val p = carregada(PerfilActivity::class.java)
        fun campo(id: Int) = p.findViewById<EditText>(id)
        // Every child of the checks layout is cast to CheckBox, so any other kind of view placed
        // there makes this throw.
        val checks = p.findViewById<LinearLayout>(R.id.checks).let { g -> (0 until g.childCount).map { g.getChildAt(it) as CheckBox } }
        assertEquals("12/05/1990", campo(R.id.edtNasc).text.toString())
        assertEquals("O+", p.findViewById<Spinner>(R.id.spnSangue).selectedItem)
        assertEquals(listOf("Asma"), checks.filter { it.isChecked }.map { it.text })

        campo(R.id.edtNome).setText(" ")
        p.tocar(R.id.btnSalvar)
        assertEquals("Preencha o nome.", mensagem())
        campo(R.id.edtNome).setText("Ana Maria Souza")
        // Month 13 must be refused even though the text has the dd/mm/aaaa shape.
        campo(R.id.edtNasc).setText("31/13/1990")
        p.tocar(R.id.btnSalvar)
        assertEquals("Data de nascimento inválida. Use dd/mm/aaaa.", mensagem())
        // A single-digit day and month are accepted, and the server gets the ISO form checked
        // below, 1991-06-02.
        campo(R.id.edtNasc).setText("2/6/1991")
        checks.first { it.text == "Diabetes" }.isChecked = true
        p.tocar(R.id.btnSalvar)
        esperarMensagem("Perfil salvo.")
        val u = Api.perfil(token).getJSONObject("usuario")
        assertEquals("Ana Maria Souza", u.getString("nome"))
        assertEquals("1991-06-02", u.getString("data_nascimento"))
        // The earlier Asma stays checked and Diabetes is added after it.
        assertEquals("[\"Asma\",\"Diabetes\"]", u.getJSONArray("condicoes").toString())
        assertEquals("Ana Maria Souza", Prefs.nome(app))

        p.tocar(R.id.btnFoto)
        // The photo button does not pick an image here. It starts an intent whose data is the
        // profile page on the club's site.
        assertEquals("https://site-do-clube.example/painel/perfil.php", p.proxima()!!.dataString)
    }
}
