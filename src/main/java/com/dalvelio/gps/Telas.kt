/*
 * Holds helpers shared by the sub-screens. They bind the header's title and back button, handle
 * errors either by logging out or by showing a dialog, open a path of the club site in the
 * browser, and convert dates between ISO text and day/month/year text.
 */
package com.dalvelio.gps

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/** Cabeçalho compartilhado pelas subtelas, tratamento de erro (sessão
 *  expirada) e helpers de data. */
object Telas {

    fun cabecalho(a: Activity, titulo: String) {
        a.findViewById<TextView>(R.id.txtTitulo).text = titulo
        a.findViewById<MaterialButton>(R.id.btnVoltar)
            .setOnClickListener { a.finish() }
    }

    /** Sessão expirada/inválida → volta pro login; outros erros → aviso. */
    fun erro(a: Activity, e: Throwable) {
        // On a session error, Prefs.sair clears the saved state and login starts with CLEAR_TASK,
        // so the old back stack is dropped.
        if (e is Api.ApiErro && e.sair) {
            Prefs.sair(a)
            a.startActivity(
                Intent(a, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            a.finish()
            return
        }
        // An ApiErro shows its own message, or a generic server text when the message is null; any
        // other throwable is reported as a connection problem.
        val msg = if (e is Api.ApiErro) e.message ?: "Erro no servidor."
        else "Sem conexão com o servidor. Confira a internet."
        // No dialog is shown on an activity that is already finishing, since it no longer has a
        // usable window for one.
        if (!a.isFinishing) {
            AlertDialog.Builder(a).setMessage(msg).setPositiveButton("OK", null).show()
        }
    }

    fun abrirSite(a: Activity, caminho: String) {
        // Set before the browser opens, recording in the shared Visibilidade state that the app
        // was left for the browser.
        Visibilidade.externo = true
        a.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://site-do-clube.example" + caminho))
        )
    }

    // --- data: ISO (AAAA-MM-DD) ↔ DD/MM/AAAA ---

    /** "2026-07-15" → "15/07/2026". */
    fun dataBr(iso: String): String {
        val p = iso.split("-")
        // Only the count of parts is checked: any text with exactly two dashes is reordered, and
        // anything else gives "".
        return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else ""
    }

    /** "15/07/2026" → "2026-07-15" (vazio se inválida). */
    fun dataIso(br: String): String {
        val p = br.trim().split("/")
        if (p.size != 3) return ""
        val d = p[0].toIntOrNull(); val m = p[1].toIntOrNull(); val a = p[2].toIntOrNull()
        // The day is checked against the month's length, leap years included.
        if (d == null || m == null || a == null || m !in 1..12 || a < 1900 ||
            d !in 1..GregorianCalendar(a, m - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)) return ""
        // Locale.US keeps the digits ASCII. "5/2/2024" gives "2024-02-05"; "30/02/2024" and years
        // before 1900 give "".
        return String.format(Locale.US, "%04d-%02d-%02d", a, m, d)
    }
}
