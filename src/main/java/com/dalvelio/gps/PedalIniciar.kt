package com.dalvelio.gps

// Repassa a chamada à função de início do pedal.
internal class PedalIniciar(private val iniciar: () -> Unit) : () -> Unit {
    /**
     * Lets the start function be passed anywhere a () -> Unit is expected.
     */
    override fun invoke() {
        iniciar()
    }
}
