package com.dalvelio.gps

/** Estado de visibilidade do app, compartilhado entre as telas. */
object Visibilidade {
    // Quantas Activities do app estão visíveis
    var visiveis = 0
    // true ao sair pro navegador (ver Telas.abrirSite)
    var externo = false
}
