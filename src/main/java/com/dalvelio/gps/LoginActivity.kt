/*
 * Shows the login screen, or skips straight to the map when a token is already stored. In the
 * background it loads the organization's logo, slogan and WhatsApp contact from the server config
 * and applies them. On submit it sends the e-mail, password and device name to the API, stores the
 * returned token and user, and opens the map. Other buttons open web pages in the browser.
 */
package com.dalvelio.gps

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Stays empty until the server config has been loaded.
     */
    private var whatsGrupo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView, so a logged-in user never sees this layout.
        if (Prefs.token(this).isNotEmpty()) { abrirMapa(); return }
        setContentView(R.layout.activity_login)

        val edtEmail = findViewById<EditText>(R.id.edtEmail)
        val edtSenha = findViewById<EditText>(R.id.edtSenha)
        val txtErro = findViewById<TextView>(R.id.txtErro)
        val btnEntrar = findViewById<MaterialButton>(R.id.btnEntrar)
        val progresso = findViewById<ProgressBar>(R.id.progresso)

        // Mostra a versão instalada no login
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.txtVersao).text = "Versão ${pi.versionName}"
        } catch (_: Exception) {}

        // Identidade da organização vinda do servidor (logo, slogan, WhatsApp)
        lifecycleScope.launch {
            // runCatching turns any failure (network error, missing "grupo", bad image) into null,
            // so the default logo and slogan stay.
            withContext(Dispatchers.IO) {
                runCatching {
                    val j = Api.config().getJSONObject("grupo")
                    val logoUrl = j.optString("logo")
                    val bmp = Imagens.carregar(logoUrl)
                    j to bmp
                }.getOrNull()
            }?.let { (j, bmp) ->
                bmp?.let { findViewById<ImageView>(R.id.imgLogo).setImageBitmap(it) }
                // The default slogan is replaced only when the server sends a non-blank one.
                j.optString("slogan").takeIf { it.isNotBlank() }?.let { findViewById<TextView>(R.id.txtSlogan).text = it }
                whatsGrupo = j.optString("whatsapp")
            }
        }

        // Used by both the button and the keyboard's Done action, so validation and submission
        // stay the same for both.
        fun entrar() {
            val email = edtEmail.text.toString().trim()
            // Only the e-mail is trimmed; the password is sent exactly as typed.
            val senha = edtSenha.text.toString()
            if (email.isEmpty() || senha.isEmpty()) {
                txtErro.text = "Preencha e-mail e senha."; txtErro.visibility = View.VISIBLE; return
            }
            txtErro.visibility = View.GONE
            // Disabling the button blocks duplicate submits while a request is in flight.
            btnEntrar.isEnabled = false; btnEntrar.text = "Entrando…"; progresso.visibility = View.VISIBLE
            lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) {
                    runCatching { Api.login(email, senha, "${Build.MANUFACTURER} ${Build.MODEL}") }
                }
                // The button and progress bar are reset before branching, so both outcomes leave
                // the form usable again.
                progresso.visibility = View.GONE
                btnEntrar.isEnabled = true; btnEntrar.text = "Entrar"
                r.onSuccess { j ->
                    val u = j.getJSONObject("usuario")
                    Prefs.salvarLogin(this@LoginActivity, j.getString("token"), u.getInt("id"), u.getString("nome"))
                    abrirMapa()
                }.onFailure {
                    // Only ApiErro messages are shown as they are; any other exception is reported
                    // as a connection problem.
                    txtErro.text = if (it is Api.ApiErro) it.message else "Sem conexão com o servidor. Confira a internet."
                    txtErro.visibility = View.VISIBLE
                }
            }
        }

        btnEntrar.setOnClickListener { entrar() }
        // Returning true consumes the Done action; other actions keep their default handling.
        edtSenha.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { entrar(); true } else false
        }
        findViewById<MaterialButton>(R.id.btnCriarConta).setOnClickListener {
            abrir("https://app-gps.example/cadastro.php")
        }
        findViewById<MaterialButton>(R.id.btnEsqueci).setOnClickListener { esqueci() }
        findViewById<MaterialButton>(R.id.btnPrivacidade).setOnClickListener {
            abrir("https://app-gps.example/privacidade.php")
        }
    }

    private fun esqueci() {
        // "Esqueci a senha"
        abrir("https://app-gps.example/esqueci.php")
    }

    private fun abrir(url: String) {
        // If no app can open the link, the exception is swallowed and nothing happens.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    fun abrirMapa() {
        // finish() takes the login screen off the back stack, so Back does not return to it.
        startActivity(Intent(this, MainActivity::class.java)); finish()
    }
}
