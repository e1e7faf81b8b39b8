package com.dalvelio.gps

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.appcompat.app.AlertDialog

import java.util.Locale

// "Otimização de bateria": descobrir se o app já está liberado e abrir as telas de ajuste.
object Bateria {
    /**
     * This is true only after the user has exempted this package from battery optimization.
     */
    fun liberado(c: Context): Boolean {
        val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(c.packageName)
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language, so the substring
     * checks below behave the same everywhere.
     */
    private val fabricante: String get() = Build.MANUFACTURER.lowercase(Locale.ROOT)
    private val ehXiaomi: Boolean get() = fabricante.contains("xiaomi") || fabricante.contains("redmi") || fabricante.contains("poco")

    // abre uma tela do Android; devolve false se essa tela não existir/abrir (cai no fallback).
    // Marca Visibilidade.externo antes de abrir.
    private fun abrir(activity: Activity, i: Intent): Boolean {
        // externo is set even when startActivity throws and false is returned.
        return try { Visibilidade.externo = true; activity.startActivity(i); true } catch (_: Exception) { false }
    }

    // Tela do próprio Android de liberar a otimização de bateria deste app
    fun pedirLiberacao(a: Activity) {
        // This asks the system dialog to exempt this app directly. If no screen handles it, the
        // app details open instead.
        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${a.packageName}"))
        if (!abrir(a, i)) abrirDetalhes(a)
    }

    // Detalhes do app nos ajustes (lá o usuário escolhe "Sem restrições" em Bateria)
    fun abrirDetalhes(a: Activity) {
        abrir(a, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${a.packageName}")))
    }

    // Em Xiaomi/Redmi/Poco o "Início automático" fica no app de segurança da MIUI.
    // Tenta abrir; se não tiver, manda pros detalhes do app.
    private fun inicioAutomaticoXiaomi(activity: Activity) {
        // This is an explicit component in the MIUI security app. On other ROMs it throws, and the
        // app details open instead.
        val i = Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        if (!abrir(activity, i)) abrirDetalhes(activity)
    }

    // explicação + botões que abrem as telas de ajuste
    fun dialogo(a: Activity, depois: (() -> Unit)? = null) {
        // This is read once. Text and buttons don't update if the user changes the setting while
        // the dialog is open.
        val ok = liberado(a)
        val msg = StringBuilder()
        msg.append(if (ok) "✔ A economia de bateria já está liberada para o Dalvelio GPS.\n\n"
                   else "Para o GPS continuar gravando com a tela apagada, libere o Dalvelio GPS da economia de bateria.\n\n")
        when {
            ehXiaomi -> msg.append("Xiaomi / Redmi / Poco: em Configurações, Apps, Dalvelio GPS:\n")
                .append("• Economia de bateria: \"Sem restrições\"\n")
                .append("• Início automático: ligado\n\n")
                .append("E não feche o app na lista de recentes (ou trave ele lá com o cadeado).")
            fabricante.contains("samsung") -> msg.append("Samsung: em Configurações, Aplicativos, Dalvelio GPS, Bateria: escolha \"Sem restrições\".\n")
                .append("Se o celular tiver \"Apps em suspensão\", tire o Dalvelio GPS de lá.")
            else -> msg.append("Em Configurações, Apps, Dalvelio GPS, Bateria: escolha \"Sem restrições\" (ou \"Não otimizar\").")
        }
        val b = AlertDialog.Builder(a)
            .setTitle("Tela desligada e bateria")
            .setMessage(msg.toString())
            .setOnDismissListener { depois?.invoke() }
        if (!ok) b.setPositiveButton("Liberar agora") { _, _ -> pedirLiberacao(a) }
        else b.setPositiveButton("OK", null)
        if (ehXiaomi) b.setNeutralButton("Início automático") { _, _ -> inicioAutomaticoXiaomi(a) }
        else b.setNeutralButton("Ajustes do app") { _, _ -> abrirDetalhes(a) }
        // "Agora não" appears only when not yet exempted. When already exempted, only OK and the
        // neutral button show.
        if (!ok) b.setNegativeButton("Agora não", null)
        b.show()
    }
}
