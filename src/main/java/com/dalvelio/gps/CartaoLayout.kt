package com.dalvelio.gps

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

// Mede o filho na proporção de um cartão ID-1 (85,6 x 54,0 mm): usa a LARGURA disponível
// e calcula a ALTURA por 54/85,6.
class CartaoLayout @JvmOverloads constructor(c: Context, a: AttributeSet? = null) :
    FrameLayout(c, a) {

    override fun onMeasure(larguraSpec: Int, alturaSpec: Int) {
        val largura = MeasureSpec.getSize(larguraSpec)
        // For example, 856 px wide gives 540 px tall, truncated. The parent's height spec is
        // ignored.
        val altura = (largura * 54.0 / 85.6).toInt()   // proporção real do cartão ID-1
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(largura, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(altura, MeasureSpec.EXACTLY),
        )
    }
}
