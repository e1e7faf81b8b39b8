package com.dalvelio.gps

import android.graphics.BitmapFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/** Baixa e guarda imagens em memória e gera bitmaps de QR. */
object Imagens {
    private val cache = HashMap<String, android.graphics.Bitmap>()

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Baixa a imagem (ou usa o cache). Devolve null se falhar ou se a URL estiver vazia. */
    @Synchronized
    fun carregar(url: String): android.graphics.Bitmap? {
        if (url.isEmpty()) return null
        // The cache is keyed by the original URL, not the rewritten one.
        cache[url]?.let { return it }
        // Se a URL for http e NÃO for loopback/rede local, força https.
        val u = if (url.startsWith("http://") && !url.contains("://127.") && !url.contains("://192.168."))
            "https://" + url.substring("http://".length) else url
        return try {
            http.newCall(Request.Builder().url(u).build()).execute().use { resp ->
                val bytes = resp.body?.byteStream()
                val bmp = if (resp.isSuccessful && bytes != null) BitmapFactory.decodeStream(bytes) else null
                // Failures are not cached, so the next call tries again.
                if (bmp != null) cache[url] = bmp
                bmp
            }
        } catch (_: Exception) { null }
    }

    /** Gera um QR a partir da matriz de bits em texto (linhas de '0' e '1'), sem precisar de biblioteca. */
    fun qr(linhas: List<String>, margem: Int = 2, px: Int = 12): android.graphics.Bitmap? {
        if (linhas.isEmpty()) return null
        val modulos = linhas.size
        // Example: 21 rows, margin 2, px 12 gives (21+4)*12 = 300 px square.
        val tam = (modulos + margem * 2) * px
        val bmp = android.graphics.Bitmap.createBitmap(tam, tam, android.graphics.Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        c.drawColor(android.graphics.Color.WHITE)
        val p = android.graphics.Paint().apply { color = android.graphics.Color.BLACK }
        // The size comes from the row count, so the matrix is taken as square. Any character other
        // than '1' stays white.
        for ((yi, linha) in linhas.withIndex()) {
            for ((xi, ch) in linha.withIndex()) {
                if (ch == '1') {
                    val yt = (yi + margem) * px.toFloat(); val xl = (xi + margem) * px.toFloat()
                    c.drawRect(xl, yt, xl + px, yt + px, p)
                }
            }
        }
        return bmp
    }
}
