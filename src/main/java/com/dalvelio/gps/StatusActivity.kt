/*
 * Shows the rider's status screen. onCreate sets the layout and the shared header, then carregar
 * fetches the profile off the main thread and passes the JSON to mostrar, or the error to
 * Telas.erro. mostrar fills the status line and a progress bar from the "usuario" and "regra"
 * objects, and adds a sentence about a release date or the last validated ride. It then builds one
 * block per entry of "pedais", each with a title, a line of date, distance and time, and the
 * review state, and puts a thin line after each block.
 */
package com.dalvelio.gps

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * "Meu status": mostra o status do ciclista (ativo/inativo/pendente), a regra e
 * o histórico de pedais (validados, rejeitados, pendentes).
 */
class StatusActivity : AppCompatActivity() {

    /**
     * Formats numbers in the pt-BR style, so distances print with a decimal comma, as in "12,3
     * km".
     */
    private val br = Locale("pt", "BR")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        Telas.cabecalho(this, "Meu status")
        carregar()
    }

    private fun carregar() {
        val token = Prefs.token(this)
        lifecycleScope.launch {
            // runCatching turns any exception from the call into a Result, so failures reach the
            // onFailure branch on the main thread instead of ending the coroutine.
            val resultado = withContext(Dispatchers.IO) { runCatching { Api.perfil(token) } }
            // Hidden before either branch runs, so the spinner also stops when the call fails.
            findViewById<ProgressBar>(R.id.carregando).visibility = View.GONE
            resultado.onSuccess(::mostrar)
                .onFailure { Telas.erro(this@StatusActivity, it) }
        }
    }

    private fun mostrar(j: JSONObject) {
        val conteudo = findViewById<View>(R.id.conteudo)
        conteudo.visibility = View.VISIBLE

        val usuario = j.getJSONObject("usuario")
        val regra = j.getJSONObject("regra")
        val status = usuario.optString("status")
        // A missing "limite" defaults to 60 days and a missing "faltam" to 0; limite also becomes
        // the bar's maximum.
        val limite = regra.optInt("limite", 60)
        val faltam = regra.optInt("faltam", 0)

        // --- situação + barra de progresso até o próximo pedal obrigatório ---
        val situacao = findViewById<TextView>(R.id.txtSituacao)
        val barra = findViewById<ProgressBar>(R.id.barra)
        // The maximum is set before any progress value, because the progress is clamped to the
        // maximum.
        barra.max = limite
        val vermelho = ContextCompat.getColor(this, R.color.morro)
        val laranja = ContextCompat.getColor(this, R.color.sol)
        val cinza = ContextCompat.getColor(this, R.color.laterita)

        when (status) {
            "ativo" -> {
                situacao.text = "● Ativo"
                situacao.setTextColor(ContextCompat.getColor(this, R.color.morro_esc))
                findViewById<TextView>(R.id.txtFaltam).text = if (faltam == 1)
                    "1 dia até o próximo pedal obrigatório"
                else
                    "$faltam dias até o próximo pedal obrigatório"
                // The bar fills as days pass: with limite 60 and faltam 15, progress is 45 of 60.
                barra.progress = (limite - faltam)
                // The tint switches in the last 10 days: faltam 10 gives laranja, faltam 11 gives
                // vermelho.
                barra.progressTintList = ColorStateList.valueOf(if (faltam <= 10) laranja else vermelho)
            }
            "inativo" -> {
                situacao.text = "● Inativo"
                situacao.setTextColor(cinza)
                findViewById<TextView>(R.id.txtFaltam).text =
                    "Grave um pedal no app para voltar a ficar ativo"
                barra.progress = limite
                barra.progressTintList = ColorStateList.valueOf(cinza)
            }
            else -> {
                // Any status other than "ativo" or "inativo" lands here, including an empty string
                // when the field is missing.
                situacao.text = "● Pendente"
                situacao.setTextColor(Color.parseColor("#9A5B00"))
                findViewById<TextView>(R.id.txtFaltam).text = "Falta o primeiro pedal validado"
                barra.progress = 0
            }
        }

        val liberado = regra.optString("liberado_ate", "")
        val ultima = regra.optString("ultima", "")
        findViewById<TextView>(R.id.txtUltima).text = when {
            // A release date takes priority over the last-ride date. Both are skipped when empty
            // or when they hold the literal text "null".
            liberado.isNotEmpty() && liberado != "null" ->
                "Liberado pela diretoria até $liberado."
            ultima.isNotEmpty() && ultima != "null" ->
                "Último pedal validado em $ultima. A regra é 1 pedal a cada $limite dias."
            else -> "Nenhum pedal validado ainda. A regra é 1 pedal a cada $limite dias."
        }

        // --- histórico ---
        val lista = findViewById<LinearLayout>(R.id.listaPedais)
        // Cleared first, so a repeated call doesn't stack duplicate rows.
        lista.removeAllViews()
        val pedais = j.optJSONArray("pedais")
        // A missing or empty array shows one hint line and returns early, so no separators are
        // added.
        if (pedais == null || pedais.length() == 0) {
            lista.addView(texto("Nenhum pedal enviado ainda. Use \"Iniciar pedal\" no mapa.",
                15f, ContextCompat.getColor(this, R.color.tinta2), false))
            return
        }
        for (i in 0 until pedais.length()) {
            val p = pedais.getJSONObject(i)
            val bloco = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(10), 0, dp(10))
            }
            bloco.addView(texto(p.optString("titulo"), 16f,
                ContextCompat.getColor(this, R.color.tinta), true))

            // linha 2: data, km, tempo em movimento
            val partes = mutableListOf(p.optString("data"))
            val km = p.optDouble("km", 0.0)
            val min = p.optInt("min", 0)
            // Distance and time are added only when positive: km 12.34 and min 95 give "data, 12,3
            // km, 1h35".
            if (km > 0) partes += String.format(br, "%.1f km", km)
            if (min > 0) partes += String.format(br, "%dh%02d", min / 60, min % 60)
            bloco.addView(texto(partes.joinToString(", "), 14f,
                ContextCompat.getColor(this, R.color.tinta2), false))

            // status (com o motivo se foi rejeitado)
            val st = p.optString("status")
            // Only "validada" and "rejeitada" get their own labels; any other value, empty
            // included, reads as awaiting the board.
            val (rotulo, cor) = when (st) {
                "validada" -> "● Validado" to ContextCompat.getColor(this, R.color.morro_esc)
                "rejeitada" -> {
                    val obs = p.optString("obs")
                    // A rejection with an empty "obs" shows just "● Recusado".
                    val motivo = if (obs.isNotEmpty()) ": $obs" else ""
                    "● Recusado$motivo" to cinza
                }
                else -> "● Aguardando a diretoria" to Color.parseColor("#9A5B00")
            }
            bloco.addView(texto(rotulo, 14f, cor, true))

            lista.addView(bloco)
            // separador
            lista.addView(View(this).apply {
                setBackgroundColor(ContextCompat.getColor(this@StatusActivity, R.color.linha))
                // The separator is one dp tall and is added after every block, the last one
                // included.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(1))
            })
        }
    }

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, dp(10) gives 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Builds one text row for the history; textSize takes the sp value, and the text is bold only
     * when negrito is true.
     */
    private fun texto(t: String, sp: Float, cor: Int, negrito: Boolean) =
        TextView(this).apply {
            text = t
            textSize = sp
            setTextColor(cor)
            if (negrito) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
}
