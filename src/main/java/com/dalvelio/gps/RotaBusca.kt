package com.dalvelio.gps

// Rota de bicicleta entre dois pontos; null se a consulta falhar.
internal fun buscarRotaBike(de: DoubleArray, para: DoubleArray): Api.Rota? =
    try {
        // Needs two values per array; any error, even too few, returns null.
        Api.rotaBike(de[0], de[1], para[0], para[1])
    } catch (_: Throwable) {
        null
    }
