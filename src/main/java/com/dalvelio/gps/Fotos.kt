package com.dalvelio.gps

import android.graphics.Bitmap

// Carrega a imagem de uma foto a partir da URL.
internal fun carregarFoto(url: String): Bitmap? = Imagens.carregar(url)
