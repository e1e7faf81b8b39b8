/*
 * Records a ride's GPS points as comma-separated lines in one CSV file in app storage. At the end,
 * it turns those points into a GPX track file in a "pendentes" folder. iniciar empties the CSV and
 * adicionar appends to it. distanciaAtual and encerrar both reread it through lerPontos, and
 * pendentes lists the GPX files that are waiting.
 */
package com.dalvelio.gps

import android.content.Context
import android.location.Location
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Grava as trilhas GPS do modo pedal: pontos parciais em CSV e, ao encerrar, GPX na fila. */
object PedalStore {

    private fun atual(c: Context) = File(c.filesDir, "pedal_atual.csv")
    /**
     * mkdirs runs on every call, so the folder exists before any write or listing.
     */
    private fun pastaPendentes(c: Context) = File(c.filesDir, "pendentes").apply { mkdirs() }

    fun existeAtual(c: Context) = atual(c).exists()

    /**
     * Writing empty text throws away any unfinished earlier ride.
     */
    fun iniciar(c: Context) { atual(c).writeText("") }

    fun adicionar(c: Context, lat: Double, lon: Double, ele: Double, tempo: Long) {
        atual(c).appendText("$lat,$lon,$ele,$tempo\n")
    }

    private fun lerPontos(c: Context): List<DoubleArray> {
        val f = atual(c)
        if (!f.exists()) return emptyList()
        // Lines with fewer than four fields or a number that fails to parse are skipped silently.
        return f.readLines().mapNotNull { linha ->
            val p = linha.split(",")
            if (p.size >= 4) try { doubleArrayOf(p[0].toDouble(), p[1].toDouble(), p[2].toDouble(), p[3].toDouble()) }
            catch (e: NumberFormatException) { null } else null
        }
    }

    fun distanciaAtual(c: Context): Double {
        val pts = lerPontos(c)
        var d = 0.0
        val r = FloatArray(1)
        // Adds up the straight-line meters between consecutive points, so fewer than two points
        // give 0.0.
        for (i in 1 until pts.size) {
            Location.distanceBetween(pts[i - 1][0], pts[i - 1][1], pts[i][0], pts[i][1], r)
            d += r[0]
        }
        return d
    }

    /** Fecha a trilha: gera o GPX na fila e apaga o CSV. Retorna o arquivo gerado, ou null se curta demais. */
    fun encerrar(c: Context): File? {
        val pts = lerPontos(c)
        // The CSV is deleted before the size check, so a ride with fewer than ten valid points is
        // lost.
        atual(c).delete()
        if (pts.size < 10) return null
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val gpx = buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine("""<gpx version="1.1" creator="Dalvelio GPS" xmlns="http://www.topografix.com/GPX/1/1">""")
            appendLine("<trk><name>Pedal</name><trkseg>")
            for (p in pts) {
                // The time is stored as epoch milliseconds in a Double, and toLong restores it. It
                // is formatted in UTC, so 0 becomes 1970-01-01T00:00:00Z.
                append("<trkpt lat=\"${p[0]}\" lon=\"${p[1]}\"><ele>${p[2]}</ele><time>${fmt.format(Date(p[3].toLong()))}</time></trkpt>\n")
            }
            appendLine("</trkseg></trk>")
            appendLine("</gpx>")
        }
        val f = File(pastaPendentes(c), "pedal_${System.currentTimeMillis()}.gpx")
        f.writeText(gpx)
        return f
    }

    fun pendentes(c: Context): List<File> =
        pastaPendentes(c).listFiles { f -> f.name.endsWith(".gpx") }?.sortedBy { it.name }.orEmpty()
}
