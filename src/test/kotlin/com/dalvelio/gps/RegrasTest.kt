/*
 * Checks pure rules: version comparison, date conversion between dd/MM/yyyy and ISO, PedalStore's
 * track parsing and its ten-point minimum, defaults in the member JSON, and list ordering by
 * distance. The Base harness is used here only for the app context and its files directory.
 */
package com.dalvelio.gps

import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegrasTest : Base() {

    @Test
    fun maisNovaComparaAsPartesNumericas() {
        assertTrue(Atualizacao.maisNova("1.3.14", "1.3.13"))
        assertTrue(Atualizacao.maisNova("1.10", "1.9"))
        assertTrue(Atualizacao.maisNova("2", "1.9.9"))
        // A missing part does not count as lower, so "1.3" equals "1.3.0", and a text suffix never
        // makes a version newer.
        assertFalse(Atualizacao.maisNova("1.3", "1.3.0"))
        assertFalse(Atualizacao.maisNova("1.2.9", "1.3"))
        assertFalse(Atualizacao.maisNova("1.3-beta2", "1.3"))
    }

    @Test
    fun dataIsoAceitaSoDiaMesEAnoValidos() {
        assertEquals("2026-07-15", Telas.dataIso("15/07/2026"))
        assertEquals("2026-07-05", Telas.dataIso(" 5/7/2026 "))
        assertEquals("2028-02-29", Telas.dataIso("29/02/2028"))
        // Each of these inputs must give "": day out of range, month 13, year 1899, April 31,
        // February 29 in a non-leap year, ISO input, letters and empty text; the assertion message
        // is the bad input itself.
        for (ruim in listOf("32/01/2026", "0/01/2026", "10/13/2026", "10/12/1899", "31/04/2026", "29/02/2026", "2026-07-15", "aa/07/2026", "")) assertEquals(ruim, "", Telas.dataIso(ruim))
        assertEquals("15/07/2026", Telas.dataBr("2026-07-15"))
        assertEquals("", Telas.dataBr("15072026"))
    }

    @Test
    fun pedalStorePulaLinhaQuebradaEExigeDezPontos() {
        PedalStore.iniciar(app)
        repeat(9) { PedalStore.adicionar(app, -17.6912 - it * 0.0009, -42.5118, 700.0, 1_780_000_000_000 + it * 10_000L) }
        // This appends a line with a non-number and a line with a single field; both are skipped,
        // so the distance stays that of the nine valid points, 8 steps of 0.0009 degrees, about
        // 797 m.
        File(app.filesDir, "pedal_atual.csv").appendText("-17.70,abc,0,1\n-17.71\n")
        assertEquals(796.9, PedalStore.distanciaAtual(app), 0.5)
        // Nine valid points is below ten, so encerrar returns null and the current track is gone
        // afterwards.
        assertNull(PedalStore.encerrar(app))
        assertFalse(PedalStore.existeAtual(app))

        PedalStore.iniciar(app)
        repeat(10) { PedalStore.adicionar(app, -17.6912, -42.5118 + it * 0.001, 700.0, 1_780_000_000_000 + it * 10_000L) }
        val gpx = PedalStore.encerrar(app)!!.readText()
        assertEquals(10, Regex("<trkpt ").findAll(gpx).count())
        assertTrue(gpx.contains("<trkpt lat=\"-17.6912\" lon=\"-42.5118\"><ele>700.0</ele><time>2026-05-28T20:26:40Z</time></trkpt>"))
        // A track of ten points becomes one pending GPX.
        assertEquals(1, PedalStore.pendentes(app).size)
    }

    @Test
    fun lerMembrosDaPadroesAosCamposQueFaltam() {
        val m = Estado.lerMembros(JSONArray("[{\"id\":3,\"nome\":\"Rui\"}]")).single()
        // Missing coordinates default to NaN, the field before last defaults to -1, and text
        // fields default to empty.
        assertEquals(Membro(3, "Rui", "", Double.NaN, Double.NaN, 0.0, false, false, 0, -1, ""), m)
        assertTrue(Estado.lerMembros(null).isEmpty())
    }

    @Test
    fun listaPoeDistanciaDesconhecidaPorUltimo() {
        // A negative distance means unknown and sorts last; the known distances come first,
        // nearest first.
        val lista = listOf("a" to -1f, "b" to 900f, "c" to 15f).sortedWith(ListaDalvelioComparator())
        assertEquals(listOf("c", "b", "a"), lista.map { it.first })
    }
}
