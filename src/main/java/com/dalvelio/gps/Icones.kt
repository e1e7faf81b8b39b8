/*
 * Draws map marker bitmaps on a Canvas at sizes scaled by screen density, and wraps each one as a
 * BitmapDrawable. pino draws a white disc with a smaller coloured disc inside it, plus optional
 * centred bold text. eu calls pino with no text. pinoFoto paints a photo, cropped by a scaled
 * BitmapShader, into an inner circle. comEtiqueta takes any of these bitmaps and redraws it with a
 * rounded label underneath. It also returns the vertical anchor fraction for the pin's centre.
 */
package com.dalvelio.gps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable

/** Gera ícones de marcador (bitmaps) desenhados programaticamente no canvas. */
object Icones {

    /** Marcador circular "pino" com um texto curto dentro. */
    fun pino(c: Context, texto: String, cor: Int, tamanhoDp: Int = 40): BitmapDrawable {
        val d = c.resources.displayMetrics.density
        // The dp size becomes pixels here. For example, 40dp at density 2 gives 80px, so r is 40.
        val tam = (tamanhoDp * d).toInt()
        val bmp = Bitmap.createBitmap(tam, tam, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = tam / 2f
        paint.color = Color.WHITE
        canvas.drawCircle(r, r, r, paint)
        paint.color = cor
        // Insetting the coloured disc by 3dp leaves a 3dp white ring showing around it.
        canvas.drawCircle(r, r, r - 3 * d, paint)
        if (texto.isNotEmpty()) {
            paint.color = Color.WHITE
            paint.textSize = tam * 0.36f
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textAlign = Paint.Align.CENTER
            // ascent is negative, so this sum is negative. Subtracting half of it moves the
            // baseline down, which centres the text vertically on r.
            val alturaTexto = paint.descent() + paint.ascent()
            canvas.drawText(texto, r, r - alturaTexto / 2f, paint)
        }
        return BitmapDrawable(c.resources, bmp)
    }

    /** Marcador circular, com a foto recortada em círculo e borda colorida. */
    fun pinoFoto(c: Context, foto: Bitmap, cor: Int, tamanhoDp: Int = 46): BitmapDrawable {
        val d = c.resources.displayMetrics.density
        val tam = (tamanhoDp * d).toInt()
        val bmp = Bitmap.createBitmap(tam, tam, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = tam / 2f
        // anel externo (branco) + borda colorida
        p.color = Color.WHITE
        canvas.drawCircle(r, r, r, p)
        p.color = cor
        // Only a 1dp white ring shows outside the coloured border.
        canvas.drawCircle(r, r, r - 1 * d, p)
        // foto recortada em círculo
        val ri = r - 4 * d - d
        val dst = 2 * ri
        // Using max gives a centre-crop. A 100x200 photo with dst 82 gets scale 0.82, which makes
        // it 82x164.
        val escala = kotlin.math.max(dst / foto.width, dst / foto.height)
        val m = Matrix()
        m.setScale(escala, escala)
        // The image is centred, then moved up by 15% of its vertical overflow. In the 82x164
        // example that is 0.15 × 82 = 12.3px.
        m.postTranslate(r - foto.width * escala / 2f, r - foto.height * escala / 2f - (foto.height * escala - dst) * 0.15f)
        val shader = BitmapShader(foto, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(m)
        val pFoto = Paint(Paint.ANTI_ALIAS_FLAG)
        pFoto.shader = shader
        canvas.drawCircle(r, r, ri, pFoto)
        return BitmapDrawable(c.resources, bmp)
    }

    /** Cola uma etiqueta (nome) abaixo de um ícone-base. Devolve o drawable e a "âncora" no centro do pino. */
    fun comEtiqueta(c: Context, base: BitmapDrawable, texto: String, cor: Int): Pair<BitmapDrawable, Float> {
        val d = c.resources.displayMetrics.density
        val b = base.bitmap
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11 * d; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        // The canvas is as wide as the base bitmap, or wider when the text plus 12dp of padding
        // needs more room.
        val larg = maxOf(b.width.toFloat(), tp.measureText(texto) + 12 * d)
        val altTag = 18 * d
        val out = Bitmap.createBitmap(larg.toInt(), (b.height + altTag - 4 * d).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(b, (larg - b.width) / 2f, 0f, null)
        // fundo da etiqueta
        val top = b.height - 6 * d
        val bg = Paint(Paint.ANTI_ALIAS_FLAG); bg.color = cor
        canvas.drawRoundRect((larg - tp.measureText(texto) - 12 * d) / 2f, top, (larg + tp.measureText(texto) + 12 * d) / 2f, top + altTag, 9 * d, 9 * d, bg)
        tp.color = Color.WHITE
        canvas.drawText(texto, larg / 2f, top + altTag / 2f - (tp.descent() + tp.ascent()) / 2f, tp)
        // The anchor is the pin centre as a fraction of the total height. With an 80px base at
        // density 2, that is 40/108 ≈ 0.37.
        return BitmapDrawable(c.resources, out) to (b.height / 2f / out.height)
    }

    /** Marcador da própria pessoa (ponto azul com anel branco). */
    fun eu(c: Context): BitmapDrawable {
        return pino(c, "", Color.parseColor("#1E6FD9"), 24)
    }
}
