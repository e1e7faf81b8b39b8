/*
 * Immutable record of one member: id, name, initials, coordinates, km/h speed and status fields.
 */
package com.dalvelio.gps

data class Membro(
    val id: Int,
    val nome: String,
    val iniciais: String,
    val lat: Double,
    val lng: Double,
    val velKmh: Double,
    val pedalando: Boolean,
    val eu: Boolean,
    val haSeg: Int,
    val bateria: Int,
    val foto: String = ""
)
