/*
 * Shows and edits the user's profile and emergency medical data. onCreate fills the blood-type
 * spinner and calls carregar, which fetches the profile off the main thread and passes the JSON to
 * preencher. preencher fills the fields and rebuilds one CheckBox per listed condition, keeping
 * them in checks. salvar reads the same fields and boxes back into key/value pairs, posts them,
 * and on success updates the stored name. If saving happens before loading, checks is still empty,
 * so no conditions are sent.
 */
package com.dalvelio.gps

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Perfil do usuário, com os dados de emergência. */
class PerfilActivity : AppCompatActivity() {

    /**
     * Index 0 is the "unknown" entry, and both preencher and salvar treat position 0 as no blood
     * type, so it must stay first.
     */
    private val sangues = arrayOf("Não sei", "O+", "O-", "A+", "A-", "B+", "B-", "AB+", "AB-")
    /**
     * Holds the condition CheckBoxes built by preencher, in layout order; salvar reads their text
     * and checked state from here.
     */
    private val checks = mutableListOf<CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfil)
        Telas.cabecalho(this, "Meu perfil")

        findViewById<Spinner>(R.id.spnSangue).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sangues)

        findViewById<MaterialButton>(R.id.btnSalvar).setOnClickListener { salvar() }
        findViewById<MaterialButton>(R.id.btnFoto).setOnClickListener {
            Telas.abrirSite(this, "/painel/perfil.php")
        }
        carregar()
    }

    private fun campo(id: Int) = findViewById<EditText>(id)

    private fun carregar() {
        val token = Prefs.token(this)
        lifecycleScope.launch {
            // The call runs on the IO dispatcher inside runCatching, so a thrown error becomes a
            // failed Result, and the code after withContext runs back on the main thread.
            val r = withContext(Dispatchers.IO) { runCatching { Api.perfil(token) } }
            // The progress bar is hidden on both success and failure; only preencher makes the
            // content visible.
            findViewById<ProgressBar>(R.id.carregando).visibility = View.GONE
            r.onSuccess { preencher(it) }
            r.onFailure { Telas.erro(this@PerfilActivity, it) }
        }
    }

    private fun preencher(j: JSONObject) {
        findViewById<View>(R.id.conteudo).visibility = View.VISIBLE
        val u = j.getJSONObject("usuario")

        campo(R.id.edtNome).setText(u.optString("nome"))
        campo(R.id.edtTelefone).setText(u.optString("telefone"))
        campo(R.id.edtNasc).setText(Telas.dataBr(u.optString("data_nascimento")))

        // indexOf gives -1 when the value is not in sangues (for example an empty string), so both
        // -1 and 0 select "Não sei", while "AB-" selects position 8.
        val idx = sangues.indexOf(u.optString("tipo_sanguineo"))
        findViewById<Spinner>(R.id.spnSangue).setSelection(if (idx > 0) idx else 0)

        campo(R.id.edtEmNome).setText(u.optString("em_nome"))
        campo(R.id.edtEmPar).setText(u.optString("em_par"))
        campo(R.id.edtEmFone).setText(u.optString("em_fone"))
        campo(R.id.edtAlergias).setText(u.optString("alergias"))
        campo(R.id.edtOutras).setText(u.optString("condicoes_outras"))
        campo(R.id.edtMeds).setText(u.optString("medicamentos"))
        campo(R.id.edtPlano).setText(u.optString("plano_saude"))
        campo(R.id.edtPlanoNum).setText(u.optString("plano_numero"))
        campo(R.id.edtObs).setText(u.optString("obs_medicas"))

        // Checkboxes das condições: marca as que o usuário já tem.
        val marcadas = mutableSetOf<String>()
        // A missing "condicoes" array leaves marcadas empty, so every box starts unchecked.
        u.optJSONArray("condicoes")?.let { arr ->
            for (i in 0 until arr.length()) marcadas.add(arr.getString(i))
        }
        val box = findViewById<LinearLayout>(R.id.checks)
        // Clearing both the views and the list keeps them in step and avoids duplicate boxes if
        // preencher runs again.
        box.removeAllViews()
        checks.clear()
        j.optJSONArray("condicoes_lista")?.let { arr ->
            for (i in 0 until arr.length()) {
                val nome = arr.getString(i)
                CheckBox(this).apply {
                    text = nome
                    textSize = 16f
                    // Matching is by exact string, so a box is checked only when its name equals
                    // an entry in the user's "condicoes".
                    isChecked = marcadas.contains(nome)
                }.also { box.addView(it); checks.add(it) }
            }
        }
    }

    private fun salvar() {
        val nome = campo(R.id.edtNome).text.toString().trim()
        if (nome.isEmpty()) return aviso("Preencha o nome.")

        val nasc = campo(R.id.edtNasc).text.toString().trim()
        // An empty date is sent as empty, while a non-empty date that Telas.dataIso turns into an
        // empty string is rejected below.
        val nascIso = if (nasc.isEmpty()) "" else Telas.dataIso(nasc)
        if (nasc.isNotEmpty() && nascIso.isEmpty())
            return aviso("Data de nascimento inválida. Use dd/mm/aaaa.")

        val idx = findViewById<Spinner>(R.id.spnSangue).selectedItemPosition
        // Position 0 sends an empty string, so the "Não sei" text itself is never sent to the
        // server.
        val sangue = if (idx > 0) sangues[idx] else ""

        // A list of pairs rather than a map, so the "condicoes[]" key below can repeat once per
        // checked box.
        val pares = mutableListOf(
            "nome" to nome,
            "telefone" to campo(R.id.edtTelefone).text.toString().trim(),
            "data_nascimento" to nascIso,
            "tipo_sanguineo" to sangue,
            "em_nome" to campo(R.id.edtEmNome).text.toString().trim(),
            "em_par" to campo(R.id.edtEmPar).text.toString().trim(),
            "em_fone" to campo(R.id.edtEmFone).text.toString().trim(),
            "alergias" to campo(R.id.edtAlergias).text.toString().trim(),
            "condicoes_outras" to campo(R.id.edtOutras).text.toString().trim(),
            "medicamentos" to campo(R.id.edtMeds).text.toString().trim(),
            "plano_saude" to campo(R.id.edtPlano).text.toString().trim(),
            "plano_numero" to campo(R.id.edtPlanoNum).text.toString().trim(),
            "obs_medicas" to campo(R.id.edtObs).text.toString().trim(),
        )
        // Cada condição marcada vai como um par "condicoes[]".
        checks.filter { it.isChecked }.forEach { pares.add("condicoes[]" to it.text.toString()) }

        val btn = findViewById<MaterialButton>(R.id.btnSalvar)
        // Disabled while the request runs so repeated taps cannot send it twice, and re-enabled
        // whatever the outcome.
        btn.isEnabled = false
        val token = Prefs.token(this)
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { runCatching { Api.salvarPerfil(token, pares) } }
            btn.isEnabled = true
            r.onSuccess { j ->
                // Guarda o nome novo junto do login.
                Prefs.salvarLogin(this@PerfilActivity, token, Prefs.meuId(this@PerfilActivity), nome)
                aviso(j.optString("msg", "Perfil salvo."))
            }
            r.onFailure { Telas.erro(this@PerfilActivity, it) }
        }
    }

    fun aviso(m: String) {
        // Skips the dialog when the activity is finishing, since the request may complete after
        // the user has left.
        if (!isFinishing) AlertDialog.Builder(this).setMessage(m)
            .setPositiveButton("OK", null).show()
    }
}
