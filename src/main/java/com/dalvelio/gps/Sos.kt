package com.dalvelio.gps

/** Um alerta SOS de um ciclista do grupo. */
data class Sos(
    val id: Int,
    val usuarioId: Int,
    val nome: String,
    val lat: Double,
    val lng: Double,
    val haSeg: Int,
    val eu: Boolean,
    val contato: String,
    val contatoFone: String
)
