/*
 * Ride snapshot; the all-default instance means inactive, with zero start, distance and speed.
 */
package com.dalvelio.gps

data class Pedal(
    val ativo: Boolean = false,
    val inicio: Long = 0L,
    val metros: Double = 0.0,
    val velKmh: Double = 0.0
)
