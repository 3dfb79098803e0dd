package com.mitafen.privera.core.divisors

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class DivisorsCalculatorTest {

    private fun answer(vararg inputs: String): String {
        val result = assertIs<DivisorsResult.Done>(DivisorsCalculator.compute(inputs.toList()))
        return result.layout.answer.joinToString("") { it.text }
    }

    @Test
    fun factorsAndDivisorCount() {
        val text = answer("84")
        assertEquals(true, text.contains("12 делителей"), text)
    }

    @Test
    fun gcdAndLcm() {
        assertEquals("НОД(12; 18) = 6,  НОК(12; 18) = 36", answer("12", "18"))
    }

    @Test
    fun refusesZeroAndText() {
        assertIs<DivisorsResult.Problem>(DivisorsCalculator.compute(listOf("0")))
        assertIs<DivisorsResult.Problem>(DivisorsCalculator.compute(listOf("abc")))
        assertIs<DivisorsResult.Problem>(DivisorsCalculator.compute(listOf(" ")))
    }
}
