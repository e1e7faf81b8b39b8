/*
 * Shows the rider's emergency card. onCreate sets the layout and header, forces full window
 * brightness, then calls carregar, which fetches the profile and two images on the IO dispatcher.
 * Back on the main thread it hides the spinner and passes the result either to mostrar, which
 * fills the views, or to Telas.erro. mostrar stops early with only a notice when the card is not
 * released; otherwise it reveals the content and fills each section, showing "—" or leaving a line
 * out when a field is blank.
 */
package com.dalvelio.gps

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Carteirinha de socorro: nº, tipo sanguíneo, alergias, plano de saúde,
// contato de emergência e o QR de emergência, com o brilho no máximo.
class CarteirinhaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carteirinha)
        Telas.cabecalho(this, "Carteirinha")
        // tela a pleno brilho
        window.attributes = window.attributes.apply { screenBrightness = 1f }
        carregar()
    }

    private fun carregar() {
        val token = Prefs.token(this)
        // lifecycleScope is cancelled when the activity is destroyed, so views are not touched
        // after that.
        lifecycleScope.launch {
            val dados = withContext(Dispatchers.IO) {
                // Any exception from the profile call or either image load turns the whole Triple
                // into a failure, including a missing "usuario" or "grupo" object, because
                // getJSONObject throws.
                runCatching {
                    val p = Api.perfil(token)
                    Triple(p,
                        Imagens.carregar(p.getJSONObject("usuario").optString("foto")),
                        Imagens.carregar(p.getJSONObject("grupo").optString("logo")))
                }
            }
            // The spinner is hidden on both success and failure, before the result is checked.
            findViewById<ProgressBar>(R.id.carregando).visibility = View.GONE
            // A Triple is never null, so exactly one of this line and the next runs.
            dados.getOrNull()?.let { (res, foto, logo) -> mostrar(res, foto, logo) }
            dados.exceptionOrNull()?.let { Telas.erro(this@CarteirinhaActivity, it) }
        }
    }

    private fun mostrar(res: JSONObject, foto: Bitmap?, logo: Bitmap?) {
        val car = res.getJSONObject("carteirinha")
        val u = res.getJSONObject("usuario")
        val g = res.getJSONObject("grupo")
        // optBoolean gives false when "liberada" is absent, so a missing flag also keeps the card
        // hidden; conteudo is made visible only past this check.
        if (!car.optBoolean("liberada")) {
            findViewById<TextView>(R.id.txtAviso).apply {
                visibility = View.VISIBLE
                text = "A carteirinha fica disponível quando o seu cadastro está ativo. Grave um pedal no app para a regra dos 60 dias."
            }
            return
        }
        findViewById<View>(R.id.conteudo).visibility = View.VISIBLE

        // cabeçalho do "cartão": nome do grupo (quebrado no primeiro espaço) e a logo
        findViewById<TextView>(R.id.txtGrupo).text =
            g.optString("nome").replaceFirst(" ", "\n")
        // With a group name such as "Pedal Clube Rio", only the first space becomes a line break,
        // giving "Pedal\nClube Rio". A null bitmap leaves the ImageView as the layout set it.
        logo?.let { findViewById<ImageView>(R.id.imgLogo).setImageBitmap(it) }

        // bloco principal: foto, número grande, nome, desde
        foto?.let { findViewById<ImageView>(R.id.imgFoto).setImageBitmap(it) }
        findViewById<TextView>(R.id.txtNumero).text = car.optString("numero")
        findViewById<TextView>(R.id.txtNome).text = car.optString("nome")
        findViewById<TextView>(R.id.txtDesde).text = car.optString("desde")

        // contato de emergência
        val emPar = u.optString("em_par")
        // The relationship is added in parentheses only when it is not blank, even if the name is
        // blank: an empty em_nome with em_par "irmã" shows "— (irmã)".
        findViewById<TextView>(R.id.txtContato).text =
            u.optString("em_nome").ifBlank { "—" } +
                    (if (emPar.isNotBlank()) " ($emPar)" else "")
        findViewById<TextView>(R.id.txtContatoFone).text =
            u.optString("em_fone").ifBlank { "—" }

        // sangue e saúde
        findViewById<TextView>(R.id.txtSangue).text = car.optString("sangue").ifBlank { "—" }
        // Only non-blank fields become lines, always in the order allergy, health, plan. If all
        // three are blank the text is empty.
        val saude = mutableListOf<String>()
        car.optString("alergias").takeIf { it.isNotBlank() }?.let { saude += "ALERGIA: $it" }
        car.optString("problemas").takeIf { it.isNotBlank() }?.let { saude += "SAÚDE: $it" }
        car.optString("plano").takeIf { it.isNotBlank() }?.let { saude += "PLANO: $it" }
        findViewById<TextView>(R.id.txtSaude).text = saude.joinToString("\n")

        // rodapé: nascimento, contatos do atleta e do grupo
        val rodape = mutableListOf<String>()
        car.optString("nascimento").takeIf { it.isNotBlank() }?.let { rodape += "Nasc. $it" }
        u.optString("telefone").takeIf { it.isNotBlank() }?.let { rodape += "Atleta $it" }
        g.optString("whatsapp").takeIf { it.isNotBlank() }?.let { rodape += "Grupo $it" }
        // Items are separated by three spaces; with none the footer is empty.
        findViewById<TextView>(R.id.txtRodape).text = rodape.joinToString("   ")

        // QR de emergência
        val linhas = car.optJSONArray("qr")
        val txtQr = findViewById<TextView>(R.id.txtNotaQr)
        if (linhas != null && linhas.length() > 0) {
            val texto = (0 until linhas.length()).map { linhas.getString(it) }
            // The array's strings are passed as a list, and the one bitmap is shown in both the
            // small and the large QR view.
            val bmp = Imagens.qr(texto)
            findViewById<ImageView>(R.id.imgQr).apply {
                visibility = View.VISIBLE
                setImageBitmap(bmp)
            }
            findViewById<ImageView>(R.id.imgQrGrande).apply {
                visibility = View.VISIBLE
                setImageBitmap(bmp)
            }
            txtQr.text = "Mostre esta tela numa prova ou para um socorrista. " +
                    "O QR abaixo abre a sua página de emergência com tipo sanguíneo, " +
                    "alergias e contato."
        } else {
            txtQr.text = "Dica: ative o QR de emergência no site (Meu painel, " +
                    "QR emergência) para ele aparecer aqui e no adesivo da bike."
        }
    }
}
