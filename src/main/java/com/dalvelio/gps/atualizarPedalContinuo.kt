package com.dalvelio.gps

import kotlinx.coroutines.delay

// Redraws the current ride once per second; never returns.
internal suspend fun MainActivity.atualizarPedalContinuo() {
    while (true) {
        // Reads the current value on every tick instead of waiting for an emission.
        mostrarPedal(Estado.pedal.value)
        delay(1_000)
    }
}
