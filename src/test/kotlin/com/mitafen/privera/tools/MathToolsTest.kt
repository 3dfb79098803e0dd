/*
 * Drives the math tools' stores from the app's presentation module with intents, and reads the
 * result in each store's state straight after each dispatch. Then it calls the solvers directly
 * for their failing and degenerate cases. Results are compared as text: the two helpers flatten
 * pieces and fraction tokens into strings. Where a test dispatches nothing, it checks the answer
 * the store gives for its starting input.
 */
package com.mitafen.privera.tools

import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.core.column.ColumnOp
import com.mitafen.privera.core.column.ColumnResult
import com.mitafen.privera.core.divisors.DivisorsCalculator
import com.mitafen.privera.core.divisors.DivisorsResult
import com.mitafen.privera.core.fractions.FracResult
import com.mitafen.privera.core.fractions.FractionSolver
import com.mitafen.privera.core.fractions.Operand
import com.mitafen.privera.core.fractions.FracOp
import com.mitafen.privera.core.fractions.Tok
import com.mitafen.privera.core.linsys.LinearSystem
import com.mitafen.privera.core.linsys.SystemKind
import com.mitafen.privera.core.linsys.SystemMethod
import com.mitafen.privera.core.linsys.SystemResult
import com.mitafen.privera.core.progression.GeometricKind
import com.mitafen.privera.core.progression.ProgressionMode
import com.mitafen.privera.core.intervals.IntervalSolver
import com.mitafen.privera.core.progression.ProgressionResult
import com.mitafen.privera.core.quadratic.QuadraticResult
import com.mitafen.privera.core.quadratic.QuadraticSolver
import com.mitafen.privera.core.stats.StatsInput
import com.mitafen.privera.core.stats.StatsMode
import com.mitafen.privera.core.stats.StatsResult
import com.mitafen.privera.core.stats.StatsSolver
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.feature.column.presentation.ColumnContract
import com.mitafen.privera.feature.column.presentation.ColumnStore
import com.mitafen.privera.feature.divisors.presentation.DivisorsContract
import com.mitafen.privera.feature.divisors.presentation.DivisorsStore
import com.mitafen.privera.feature.fractions.presentation.FractionsContract
import com.mitafen.privera.feature.fractions.presentation.FractionsStore
import com.mitafen.privera.feature.intervals.presentation.IntervalsStore
import com.mitafen.privera.feature.linsys.presentation.SystemContract
import com.mitafen.privera.feature.linsys.presentation.SystemStore
import com.mitafen.privera.feature.progression.presentation.ProgressionContract
import com.mitafen.privera.feature.progression.presentation.ProgressionStore
import com.mitafen.privera.feature.quadratic.presentation.QuadraticContract
import com.mitafen.privera.feature.quadratic.presentation.QuadraticStore
import com.mitafen.privera.feature.stats.presentation.StatsContract
import com.mitafen.privera.feature.stats.presentation.StatsStore
import com.mitafen.privera.di.presentationModule
import org.koin.dsl.koinApplication
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull

/** Math tools I (issue 11): each job through its store, then the solvers' error paths. */
class MathToolsTest {

    /** Stores come from the app's own module, as the screens get them. */
    private val koin = koinApplication { modules(presentationModule) }.koin

    /**
     * Joins the text of each piece, so sub- and superscripts lose their marking and 2² reads as
     * 22.
     */
    private fun text(pieces: List<Piece>) = pieces.joinToString("") { it.text }
    /**
     * Renders fraction tokens as text: a fraction as num/den, and a mixed number as its whole
     * part, a space and num/den.
     */
    private fun toks(toks: List<Tok>) = toks.joinToString("") {
        when (it) {
            is Tok.Txt -> it.text
            is Tok.Frac -> "${it.num}/${it.den}"
            is Tok.Mix -> "${it.whole} ${it.num}/${it.den}"
        }
    }

    @Test
    fun columnAddsAndDividesStepByStep() {
        val store = koin.get<ColumnStore>()
        store.dispatch(ColumnContract.Intent.SetA("1234"))
        store.dispatch(ColumnContract.Intent.SetB("567"))
        // 1234 + 567 = 1801, and the result is ready as soon as the second operand is set, with no
        // separate calculate intent.
        val sum = assertIs<ColumnResult.Done>(store.state.value.result).layout
        assertContains(sum.answer, "1801")
        store.dispatch(ColumnContract.Intent.StartSteps)
        store.dispatch(ColumnContract.Intent.Next)
        assertEquals(2, store.state.value.step)
        store.dispatch(ColumnContract.Intent.SetOp(ColumnOp.DIVIDE))
        // The operation switches to division and both operands are typed again; 1001 ÷ 7 = 143
        // exactly.
        store.dispatch(ColumnContract.Intent.SetA("1001"))
        store.dispatch(ColumnContract.Intent.SetB("7"))
        assertContains(assertIs<ColumnResult.Done>(store.state.value.result).layout.answer, "143")
        // A zero divisor gives a Problem saying that you can't divide by zero, not a layout.
        store.dispatch(ColumnContract.Intent.SetB("0"))
        assertEquals(ColumnResult.Problem("На ноль делить нельзя"), store.state.value.result)
    }

    @Test
    fun divisorsFactorAndFindGcdLcm() {
        val store = koin.get<DivisorsStore>()
        store.dispatch(DivisorsContract.Intent.SetNumber(0, "84"))
        val factors = text(assertIs<DivisorsResult.Done>(store.state.value.result).layout.answer)
        // 84 = 2² · 3 · 7, so it has (2+1)(1+1)(1+1) = 12 divisors.
        assertContains(factors, "84 = 22 · 3 · 7") // the exponent 2 is a superscript piece
        assertContains(factors, "12 делителей")
        store.dispatch(DivisorsContract.Intent.SetNumber(0, "12"))
        // With a second number at index 1 the answer adds the LCM: 12 = 2² · 3 and 18 = 2 · 3², so
        // the LCM is 2² · 3² = 36.
        store.dispatch(DivisorsContract.Intent.SetNumber(1, "18"))
        assertContains(text(assertIs<DivisorsResult.Done>(store.state.value.result).layout.answer), "НОК(12; 18) = 36")
    }

    @Test
    fun fractionsAddReduceAndTakePercent() {
        val store = koin.get<FractionsStore>()
        // Nothing is typed here, so 13/24, 3/4 and 75 follow from the operands the store starts
        // with and change if those do.
        store.dispatch(FractionsContract.Intent.Open("ADD"))
        assertEquals("13/24", toks(assertIs<FracResult.Done>(store.state.value.result).layout.answer))
        store.dispatch(FractionsContract.Intent.SetTab(FractionsContract.Tab.REDUCE))
        assertEquals("3/4", toks(assertIs<FracResult.Done>(store.state.value.result).layout.answer))
        store.dispatch(FractionsContract.Intent.SetTab(FractionsContract.Tab.PERCENT))
        assertEquals("75", toks(assertIs<FracResult.Done>(store.state.value.result).layout.answer))
    }

    @Test
    fun systemGivesTheSamePointByBothMethods() {
        val store = koin.get<SystemStore>()
        store.dispatch(SystemContract.Intent.SetFirst("2x + y = 5"))
        // The second equation is written with the Unicode minus sign, which the parser has to
        // accept.
        store.dispatch(SystemContract.Intent.SetSecond("x − y = 1"))
        // Each method must reach x = 2, y = 1: adding the equations gives 3x = 6, so x = 2 and y =
        // 5 − 2·2 = 1.
        for (method in SystemMethod.entries) {
            store.dispatch(SystemContract.Intent.SetMethod(method))
            val layout = assertIs<SystemResult.Done>(store.state.value.result).layout
            assertEquals(2.0 to 1.0, layout.solution)
        }
    }

    @Test
    fun quadraticRootsWithParabolaAndRefusedLinear() {
        val store = koin.get<QuadraticStore>()
        // Sets a, b and c by index to 1, −5 and 6: D = 25 − 24 = 1, and x² − 5x + 6 = (x − 2)(x −
        // 3) gives the roots 2 and 3.
        listOf("1", "-5", "6").forEachIndexed { i, v -> store.dispatch(QuadraticContract.Intent.SetCoefficient(i, v)) }
        val layout = assertIs<QuadraticResult.Done>(store.state.value.result).layout
        listOf("2", "3").forEach { assertContains(text(layout.answer), it) }
        assertNotNull(layout.graph)
        // With a = 0, bx + c = 0 is linear, and the store refuses it with a message saying so.
        store.dispatch(QuadraticContract.Intent.SetCoefficient(0, "0"))
        assertEquals(
            QuadraticResult.Problem("При a = 0 уравнение не квадратное, а линейное: bx + c = 0"),
            store.state.value.result,
        )
    }

    @Test
    fun intervalsSolveTheRationalInequality() {
        // No input is dispatched, so the interval answer belongs to the store's starting
        // inequality.
        val answer = text(assertIs<AnalysisResult.Done>(koin.get<IntervalsStore>().state.value.result).layout.answer)
        assertContains(answer, "(−∞; −3) ∪ [1; 4]")
    }

    @Test
    fun statsOfTheSeries() {
        val store = koin.get<StatsStore>()
        // The ten values sum to 373, so the mean is 37.3, written with a decimal comma. Sorted,
        // the middle pair is 38 and 38, so the median is 38. The value 38 appears three times, so
        // it is the mode, and 45 − 29 gives the range 16.
        store.dispatch(StatsContract.Intent.SetNumbers("34 41 38 29 45 38 31 36 38 43"))
        val answer = assertIs<StatsResult.Done>(store.state.value.result).layout.answer.joinToString("; ")
        listOf("37,3", "Медиана: 38", "Мода: 38", "16").forEach { assertContains(answer, it) }
    }

    @Test
    fun progressionsArithmeticAndGeometric() {
        val store = koin.get<ProgressionStore>()
        // Read before any dispatch, so 79 and 820 come from the store's starting arithmetic
        // progression.
        val arithmetic = assertIs<ProgressionResult.Done>(store.state.value.result).layout.answer.joinToString("; ")
        listOf("79", "820").forEach { assertContains(arithmetic, it) }
        // Switching to a finite geometric progression recomputes at once; 96 and 189 again come
        // from that mode's starting values.
        store.dispatch(ProgressionContract.Intent.SetMode(ProgressionMode.GEOMETRIC))
        store.dispatch(ProgressionContract.Intent.SetKind(GeometricKind.FINITE))
        val geometric = assertIs<ProgressionResult.Done>(store.state.value.result).layout.answer.joinToString("; ")
        listOf("96", "189").forEach { assertContains(geometric, it) }
    }

    @Test
    fun errorPathsGiveTheToolsOwnMessage() {
        listOf("0", "abc", " ").forEach { assertIs<DivisorsResult.Problem>(DivisorsCalculator.compute(listOf(it))) }
        val empty = Operand()
        // An operand built with no arguments, used as the second fraction, is refused.
        assertIs<FracResult.Problem>(FractionSolver.operate(Operand(num = "1", den = "2"), empty, FracOp.ADD))
        assertEquals(
            FracResult.Problem("Знаменатель не может быть нулём: на ноль не делят"),
            FractionSolver.operate(Operand(num = "1", den = "0"), Operand("1"), FracOp.ADD),
        )
        assertIs<FracResult.Problem>(FractionSolver.operate(Operand("1"), Operand("0"), FracOp.DIV))
        // A letter in the series, a blank second equation and a letter for b each end in a Problem
        // from their solver.
        assertIs<StatsResult.Problem>(StatsSolver.solve(StatsMode.SERIES, StatsInput("3 4 x")))
        assertIs<SystemResult.Problem>(LinearSystem.solve("2x + y = 5", "", SystemMethod.ADDITION))
        assertIs<QuadraticResult.Problem>(QuadraticSolver.solve("1", "x", "2"))
        // no real roots: D < 0
        assertContains(text(assertIs<QuadraticResult.Done>(QuadraticSolver.solve("1", "0", "1")).layout.answer), "нет")
        // an inequality with no solution
        assertContains(text(assertIs<AnalysisResult.Done>(IntervalSolver.solve("x^2 + 1 < 0")).layout.answer), "нет")
    }

    @Test
    fun degenerateSystemsHaveNoPointOrInfinitelyMany() {
        fun kind(first: String, second: String) =
            assertIs<SystemResult.Done>(LinearSystem.solve(first, second, SystemMethod.ADDITION)).layout.kind
        // Doubling x + y = 1 gives 2x + 2y = 2, so against 2x + 2y = 5 the lines are parallel and
        // share no point.
        assertEquals(SystemKind.NONE, kind("x + y = 1", "2x + 2y = 5"))
        // Against 2x + 2y = 2 both equations describe one line, so every point on it solves the
        // system.
        assertEquals(SystemKind.INFINITE, kind("x + y = 1", "2x + 2y = 2"))
    }
}
