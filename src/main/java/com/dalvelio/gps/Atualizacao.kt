package com.dalvelio.gps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// Checa se existe uma versão mais nova no servidor. Em versão instalada pela Play Store
// isso é desligado.
object Atualizacao {

    data class Nova(val versao: String, val novidades: String, val url: String, val obrigatoria: Boolean, val tamanho: String, val codigo: Long = 0)

    // versão atualmente rodando (versionName do app instalado)
    fun minhaVersao(c: Context): String = try {
        @Suppress("DEPRECATION")
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "0"
    } catch (_: Exception) { "0" }

    // código de build (versionCode) do app instalado
    fun meuCodigo(c: Context): Long = try {
        val info = c.packageManager.getPackageInfo(c.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    } catch (_: Exception) { 0L }

    // compara versões ("1.3.14" > "1.3.13"). true se a remota é mais nova que a local.
    fun maisNova(remota: String, local: String): Boolean {
        // Parts that aren't numbers are dropped rather than counted as zero, so "1.3-beta2"
        // becomes [1, 3]. Missing positions count as 0, so "1.3" equals "1.3.0" and is not newer.
        val r = remota.split(".", "-", " ").mapNotNull { it.toIntOrNull() }
        val l = local.split(".", "-", " ").mapNotNull { it.toIntOrNull() }
        val max = maxOf(r.size, l.size)
        for (i in 0 until max) {
            val a = r.getOrElse(i) { 0 }; val b = l.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    // true se o app foi instalado pela Google Play Store (detectado pelo instalador do pacote).
    private fun veioDaPlayStore(context: Context): Boolean {
        return try {
            val installer = if (Build.VERSION.SDK_INT >= 30)
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            else @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
            installer == "com.android.vending"
        } catch (_: Exception) { false }
    }

    // StateFlow observável com a versão nova disponível (ou null).
    val disponivel = MutableStateFlow<Nova?>(null)

    private var ultimaChecagem = 0L
    private var dialogoAberto = false

    // verifica no servidor e, se houver versão MAIS NOVA, alimenta o StateFlow e mostra o aviso.
    // Throttle de 6h entre checagens automáticas (manual fura).
    suspend fun verificar(a: Activity, manual: Boolean = false) {
        if (veioDaPlayStore(a)) return                     // versão da loja: a Play atualiza
        // Automatic checks are skipped within 6 h (21,600,000 ms) of the last attempt, but only
        // while no update is pending. Once one is known, every call goes to the server again.
        if (!manual && System.currentTimeMillis() - ultimaChecagem < 6 * 3600_000L && disponivel.value == null) return
        // This is stamped before the request, so a failed or empty response also starts the 6 h
        // wait.
        ultimaChecagem = System.currentTimeMillis()
        val j = withContext(Dispatchers.IO) { runCatching { Api.versao() }.getOrNull() } ?: return
        val remota = j.optString("versao", "")
        val codigoRemoto = j.optLong("codigo", 0)
        // When the server sends codigo > 0, only versionCode decides and the version string is
        // ignored. Otherwise an empty or "null" versao means no update.
        val temAtual = if (codigoRemoto > 0) codigoRemoto > meuCodigo(a)   // exato: imune a typo
                       else remota.isNotEmpty() && remota != "null" && maisNova(remota, minhaVersao(a))
        if (!temAtual) {
            disponivel.value = null
            if (manual) AlertDialog.Builder(a)
                .setMessage("Você já está com a versão mais nova (${minhaVersao(a)}).")
                .setPositiveButton("OK", null).show()
            return
        }
        val nova = Nova(remota, j.optString("novidades"), j.optString("url"),
            j.optBoolean("obrigatoria"), j.optString("tamanho"), codigoRemoto)
        disponivel.value = nova
        // mostra o aviso se manual, obrigatória ou se esta versão não foi dispensada
        if (manual || nova.obrigatoria || Prefs.versaoDispensada(a) != remota) mostrar(a, nova)
    }

    fun mostrar(a: Activity, n: Nova) {
        // Only one dialog at a time. The flag is cleared only by the dismiss listener, and a
        // finishing activity gets no dialog.
        if (dialogoAberto || a.isFinishing) return
        dialogoAberto = true
        val msg = StringBuilder()
        msg.append("Versão ").append(n.versao).append(" (você tem a ").append(minhaVersao(a)).append(")")
        if (n.tamanho.isNotBlank()) msg.append(", ").append(n.tamanho)
        msg.append(".\n\n")
        if (n.novidades.isNotBlank()) msg.append("Novidades:\n").append(n.novidades).append("\n\n")
        msg.append("Toque em Atualizar agora, espere baixar e toque no arquivo para instalar por cima. Seus dados continuam.")
        if (n.obrigatoria) msg.append("\n\nEsta atualização é necessária para continuar usando o app.")
        val b = AlertDialog.Builder(a)
            .setTitle("Nova versão disponível")
            .setMessage(msg.toString())
            .setPositiveButton("Atualizar agora") { _, _ -> baixar(a, n) }
            .setOnDismissListener { dialogoAberto = false }
            .setCancelable(!n.obrigatoria)
        if (!n.obrigatoria) b.setNegativeButton("Depois") { _, _ -> Prefs.setVersaoDispensada(a, n.versao) }
        b.show()
    }

    private fun baixar(activity: Activity, nova: Nova) {
        // Abre o link do arquivo no navegador; se falhar, tenta a página de download.
        Visibilidade.externo = true
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nova.url))) }
        catch (_: Exception) { try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-downloads.example/app.php"))) } catch (_: Exception) {} }
    }
}
