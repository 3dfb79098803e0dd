/*
 * Drives the analysis, trigonometry, credit and triangle tools through their stores by dispatching
 * intents, then calls FunctionAnalyzer, RootSelection, CreditSolver and TriangleSolver directly to
 * check single rules. Results are compared as displayed text. The text helper joins Piece texts
 * and turns no-break spaces into plain ones, so expected strings can use ordinary spaces. The
 * lines and answer helpers pull formula lines and triangle name–value pairs out of layouts. Each
 * assertion reads state.value right after a dispatch, so the tests rely on the store having
 * applied the intent by then.
 */
package com.mitafen.privera.tools2

import com.mitafen.privera.core.calculus.AnalysisBlock
import com.mitafen.privera.core.calculus.AnalysisLayout
import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.core.calculus.FunctionAnalyzer
import com.mitafen.privera.core.calculus.PointMark
import com.mitafen.privera.core.calculus.Sign
import com.mitafen.privera.core.credit.CreditBlock
import com.mitafen.privera.core.credit.CreditField
import com.mitafen.privera.core.credit.CreditInput
import com.mitafen.privera.core.credit.CreditMode
import com.mitafen.privera.core.credit.CreditResult
import com.mitafen.privera.core.credit.CreditSolver
import com.mitafen.privera.core.credit.EqualKnown
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.core.triangle.TriangleLayout
import com.mitafen.privera.core.triangle.TriangleResult
import com.mitafen.privera.core.triangle.TriangleSolver
import com.mitafen.privera.core.trig.RootSelection
import com.mitafen.privera.core.trig.RootsResult
import com.mitafen.privera.feature.analysis.presentation.AnalysisContract
import com.mitafen.privera.feature.analysis.presentation.AnalysisStore
import com.mitafen.privera.feature.credit.presentation.CreditContract
import com.mitafen.privera.feature.credit.presentation.CreditStore
import com.mitafen.privera.feature.triangle.presentation.TriangleContract
import com.mitafen.privera.feature.triangle.presentation.TriangleStore
import com.mitafen.privera.feature.trig.presentation.TrigContract
import com.mitafen.privera.feature.trig.presentation.TrigStore
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Math tools II (issue 12): each job through its store, then the rules they rest on. */
class MathToolsIITest {

    /**
     * Joins the pieces' texts and replaces each U+00A0 no-break space with a plain space, so a
     * formatted value can be matched against a literal typed with ordinary spaces.
     */
    private fun text(pieces: List<Piece>) = pieces.joinToString("") { it.text }.replace('\u00a0', ' ')
    /**
     * Keeps only Formula blocks and flattens each of their lines into one string, so graph and
     * sign-line blocks never reach the assertions.
     */
    private fun lines(l: AnalysisLayout) =
        l.blocks.filterIsInstance<AnalysisBlock.Formula>().flatMap { b -> b.lines.map { text(it.pieces) } }
    /**
     * Maps each answer entry's name text to its value text, for example "c" to "√57"; if two
     * entries shared a name, associate would keep the last one.
     */
    private fun answer(t: TriangleLayout) = t.answer.associate { text(it.name) to text(it.value) }

    @Test
    fun analysisStudiesFunctionOnSegmentAndInFull() {
        val store = AnalysisStore()
        store.dispatch(AnalysisContract.Intent.SetFunction("x^3 - 3x"))
        store.dispatch(AnalysisContract.Intent.SetFrom("-2"))
        store.dispatch(AnalysisContract.Intent.SetTo("3"))
        // For f(x) = x³ − 3x, f′ = 3x² − 3 is zero at ±1; on [−2; 3] the values are f(−2) = −2,
        // f(−1) = 2, f(1) = −2 and f(3) = 18, which gives the greatest 18 and least −2 checked
        // below.
        val cubic = assertIs<AnalysisResult.Done>(store.state.value.result).layout
        // The exponent comes through as its own piece, so 3x² reads as "3x2" once the pieces are
        // joined.
        assertContains(lines(cubic), "f′(x) = 3x2 − 3")
        val said = text(cubic.answer)
        assertContains(said, "Точка максимума x = −1, точка минимума x = 1")
        assertContains(said, "На [−2; 3] наибольшее значение 18, наименьшее −2")
        assertTrue(cubic.blocks.any { it is AnalysisBlock.Graph })
        store.dispatch(AnalysisContract.Intent.StartSteps)
        store.dispatch(AnalysisContract.Intent.Next)
        assertEquals(2, store.state.value.step)

        // Both ends are cleared before the new function is set, so the segment from the cubic case
        // does not carry over.
        store.dispatch(AnalysisContract.Intent.SetFrom(""))
        store.dispatch(AnalysisContract.Intent.SetTo(""))
        store.dispatch(AnalysisContract.Intent.SetFunction("(x^2 + 1)/(x - 1)"))
        store.dispatch(AnalysisContract.Intent.SetFull(true))
        // (x² + 1)/(x − 1) = x + 1 + 2/(x − 1), so x = 1 is vertical and y = x + 1 oblique; f″ =
        // 4/(x − 1)³ is positive right of 1, hence convex down there and up on the left.
        val full = text(assertIs<AnalysisResult.Done>(store.state.value.result).layout.answer)
        assertContains(full, "Асимптоты: x = 1, y = x + 1")
        assertContains(full, "Выпуклый вниз на (1; +∞), выпуклый вверх на (−∞; 1)")

        // An unmatched closing bracket turns the result into a Problem that carries the parser's
        // message instead of a layout.
        store.dispatch(AnalysisContract.Intent.SetFunction("x^2 + )"))
        assertEquals("Лишняя закрывающая скобка", assertIs<AnalysisResult.Problem>(store.state.value.result).message)
    }

    @Test
    fun trigReadsCircleAndSelectsRoots() {
        val store = TrigStore()
        store.dispatch(TrigContract.Intent.SetInput("π/6"))
        // Values are keyed by the function enum's constant name; π/6 is 30°, so sin is 1/2 and cos
        // is √3/2.
        val values = store.state.value.reading.values.associate { it.function.name to it.text }
        assertEquals("1/2", values["SIN"])
        assertEquals("√3/2", values["COS"])
        // Unreadable input sets inputError but keeps the last good reading, still 30 degrees.
        store.dispatch(TrigContract.Intent.SetInput("abc"))
        assertTrue(store.state.value.inputError)
        assertEquals(30, store.state.value.reading.degrees)

        store.dispatch(TrigContract.Intent.SetRootsMode(true))
        store.dispatch(TrigContract.Intent.SetSeries("π/6 + 2πk"))
        store.dispatch(TrigContract.Intent.SetFrom("0"))
        store.dispatch(TrigContract.Intent.SetTo("4π"))
        // For π/6 + 2πk on [0; 4π], k = 0 gives π/6 and k = 1 gives 13π/6, while k = 2 gives 25π/6
        // > 24π/6, so two roots remain.
        assertEquals("π/6; 13π/6", assertIs<RootsResult.Done>(store.state.value.selection).layout.answer)
    }

    @Test
    fun creditGivesEqualAndDecreasingPayments() {
        val store = CreditStore()
        // Before any intent, the store already holds a Done result for its starting input, whose
        // last table row ends with a zero balance.
        val equal = assertIs<CreditResult.Done>(store.state.value.result).layout
        assertContains(equal.answer.map { it.replace('\u00a0', ' ') }, "Платёж: 500 000")
        assertEquals("0", equal.blocks.filterIsInstance<CreditBlock.Table>().single().rows.last().last())

        store.dispatch(CreditContract.Intent.SetMode(CreditMode.UNIFORM))
        val table = assertIs<CreditResult.Done>(store.state.value.result).layout
            .blocks.filterIsInstance<CreditBlock.Table>().single()
        // Every non-digit is dropped from each row's last cell, so "112 000" with a no-break space
        // parses as 112000.
        val payments = table.rows.map { it.last().filter(Char::isDigit).toInt() }
        assertEquals(listOf(112000, 110000, 108000, 106000, 104000, 102000), payments)

        // An empty amount is reported as an incomplete AMOUNT field rather than producing a
        // layout.
        store.dispatch(CreditContract.Intent.SetAmount(""))
        val problem = assertIs<CreditResult.Problem>(store.state.value.result)
        assertEquals(CreditField.AMOUNT, problem.field)
        assertTrue(problem.incomplete)
    }

    @Test
    fun triangleSolvesSasWithFigureAndRefusesImpossibleSides() {
        val store = TriangleStore()
        // Indices 0, 1 and 5 set a = 7, b = 8 and C = 60°, in the same a, b, c, A, B, C order as
        // the six-value lists passed to TriangleSolver.solve below.
        listOf(0 to "7", 1 to "8", 5 to "60").forEach { (i, v) -> store.dispatch(TriangleContract.Intent.SetField(i, v)) }
        // c² = 49 + 64 − 2·7·8·cos 60° = 57, so c = √57 ≈ 7.55; sin A = 7·sin 60°/√57 gives A ≈
        // 53.41°, and B = 180° − 60° − A ≈ 66.59°, shown with decimal commas.
        val layout = assertIs<TriangleResult.Done>(store.state.value.result).variants.single()
        val a = answer(layout)
        assertEquals("√57", a["c"])
        assertEquals("≈ 53,41°", a["A"])
        assertEquals("≈ 66,59°", a["B"])
        assertEquals(3, layout.figure.sides.size)

        // Clearing C and setting c = 16 leaves sides 7, 8 and 16, and since 7 + 8 < 16 no triangle
        // exists.
        store.dispatch(TriangleContract.Intent.SetField(5, ""))
        store.dispatch(TriangleContract.Intent.SetField(2, "16"))
        assertContains(assertIs<TriangleResult.Problem>(store.state.value.result).message, "Такого треугольника нет")
    }

    @Test
    fun signLineMarksExtremaOnlyWhereTheSignChanges() {
        fun signs(f: String) = assertIs<AnalysisResult.Done>(FunctionAnalyzer.analyze(f)).layout
            .blocks.filterIsInstance<AnalysisBlock.SignLine>().first()
        // x⁴ has f′ = 4x³, negative then positive around 0, so 0 is a MIN; x³ has f′ = 3x², which
        // is positive on both sides of 0, so its point gets no mark.
        val quartic = signs("x^4")
        assertEquals(listOf(Sign.MINUS, Sign.PLUS), quartic.signs)
        assertEquals(PointMark.MIN, quartic.points.single().mark)
        assertNull(signs("x^3").points.single().mark)
        // 0 is outside D(f): no mark, and no sign is read there
        val hyperbola = signs("1/x")
        assertTrue(hyperbola.points.single().excluded)
        assertNull(hyperbola.points.single().mark)
        assertContains(text(assertIs<AnalysisResult.Done>(FunctionAnalyzer.analyze("1/x")).layout.answer), "Экстремумов нет")
    }

    @Test
    fun rootSelectionKeepsBothEndsAndChecksTheSegment() {
        // πk on [0; π] keeps both ends, k = 0 and k = 1; π/2 + 2πk has no root in [π; 2π], since
        // π/2 < π and 5π/2 > 2π.
        assertEquals("0; π", assertIs<RootsResult.Done>(RootSelection.select("πk", "0", "π")).layout.answer)
        assertEquals("корней на отрезке нет", assertIs<RootsResult.Done>(RootSelection.select("π/2 + 2πk", "π", "2π")).layout.answer)
        // Each of these three inputs yields a Problem rather than a Done with no roots: a reversed
        // segment, the segment [0; 7π] and the series π/7k.
        assertIs<RootsResult.Problem>(RootSelection.select("πk", "π", "0"))
        assertIs<RootsResult.Problem>(RootSelection.select("πk", "0", "7π"))
        assertIs<RootsResult.Problem>(RootSelection.select("π/7k", "0", "π"))
    }

    @Test
    fun creditRoundsOnlyForDisplay() {
        val input = CreditInput(amount = "1000", rate = "10", term = "2")
        // 1000 at 10% over two periods gives 1000·0.1·1.1²/(1.1² − 1) = 121/0.21 ≈ 576.190…, so
        // the shown payment is cut to two decimals.
        val layout = assertIs<CreditResult.Done>(CreditSolver.solve(CreditMode.EQUAL, input)).layout
        assertContains(layout.answer, "Платёж: ≈ 576,19")
        val table = layout.blocks.filterIsInstance<CreditBlock.Table>().single()
        assertTrue(table.rounded)
        // the exact fractions leave no residue after the last payment
        assertEquals("0", table.rows.last().last())
        // A payment of 100 only equals the first period's interest, 1000·10% = 100, so the debt
        // would never shrink and the PAYMENT field is blamed.
        val low = CreditSolver.solve(CreditMode.EQUAL, input.copy(known = EqualKnown.PAYMENT, payment = "100"))
        assertEquals(CreditField.PAYMENT, assertIs<CreditResult.Problem>(low).field)
    }

    @Test
    fun triangleCasesSssAsaSsa() {
        fun solve(vararg f: String) = TriangleSolver.solve(f.toList())
        // 3² + 4² = 5², so C is exactly 90° and the kind reads прямоугольный.
        val sss = answer(assertIs<TriangleResult.Done>(solve("3", "4", "5", "", "", "")).variants.single())
        assertEquals("90°", sss["C"])
        assertEquals("прямоугольный", sss["вид"])
        val asa = answer(assertIs<TriangleResult.Done>(solve("", "", "10", "30", "60", "")).variants.single())
        assertEquals("5", asa["a"])
        assertEquals("5√3", asa["b"])
        // For a = 6, b = 8 and A = 30°, sin B = 8·0.5/6 = 2/3, so B ≈ 41.81° or 138.19°; c² −
        // 8√3·c + 28 = 0 then gives c = 4√3 ± 2√5.
        val two = assertIs<TriangleResult.Done>(solve("6", "8", "", "30", "", ""))
        assertEquals(listOf("≈ 41,81°", "≈ 138,19°"), two.variants.map { answer(it)["B"] })
        assertEquals(listOf("2√5 + 4√3", "4√3 − 2√5"), two.variants.map { answer(it)["c"] })
        // With a = 8 > b = 6, sin B = 3/8, and the obtuse B ≈ 157.98° plus A = 30° would exceed
        // 180°, so only one variant is left.
        assertEquals(1, assertIs<TriangleResult.Done>(solve("8", "6", "", "30", "", "")).variants.size)
        // no triangle: the steps end at sin B > 1, with no answer and no figure
        val none = assertIs<TriangleResult.Done>(solve("2", "8", "", "30", "", "")).variants.single()
        assertTrue(none.answer.isEmpty() && none.figure.sides.isEmpty())
    }
}
