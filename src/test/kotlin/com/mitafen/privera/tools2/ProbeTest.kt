package com.mitafen.privera.tools2

import com.mitafen.privera.core.calculus.AnalysisBlock
import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.core.calculus.FunctionAnalyzer
import com.mitafen.privera.core.credit.CreditBlock
import com.mitafen.privera.core.credit.CreditSolver
import com.mitafen.privera.core.credit.CreditMode
import com.mitafen.privera.core.trig.RootSelection
import com.mitafen.privera.core.trig.TrigCircle
import com.mitafen.privera.core.triangle.TriangleSolver
import com.mitafen.privera.core.triangle.TriangleResult
import com.mitafen.privera.feature.credit.presentation.CreditContract
import kotlin.test.Test

class ProbeTest {
    private fun dump(r: AnalysisResult) {
        when (r) {
            is AnalysisResult.Problem -> println("PROBLEM ${r.message} ${r.incomplete}")
            is AnalysisResult.Done -> {
                println("segProblem=${r.segmentProblem}")
                r.layout.captions.forEachIndexed { i, c -> println("C${i + 1}: $c") }
                r.layout.blocks.forEach { b ->
                    when (b) {
                        is AnalysisBlock.Formula -> b.lines.forEach { l -> println("  [${l.step}] " + l.pieces.joinToString("") { it.text }) }
                        is AnalysisBlock.SignLine -> println("  SIGNS ${b.signs} ${b.points.map { it.label.joinToString("") { p -> p.text } + ":" + it.mark }}")
                        is AnalysisBlock.Stage -> println("  STAGE ${b.title}")
                        is AnalysisBlock.Graph -> println("  GRAPH marks=${b.sketch.marks.map { it.label }} asym=${b.sketch.asymptotes.map { it.label }} pieces=${b.sketch.curve.size}")
                    }
                }
                println("ANSWER: " + r.layout.answer.joinToString("") { it.text })
            }
        }
    }

    @Test
    fun probe() {
        println("===== x^3-3x [-2;3]"); dump(FunctionAnalyzer.analyze("x^3 - 3x", "-2", "3"))
        println("===== (x^2+1)/(x-1) full"); dump(FunctionAnalyzer.analyze("(x^2 + 1)/(x - 1)", "", "", true))
        println("===== malformed"); dump(FunctionAnalyzer.analyze("x^^2+"))
        println("===== malformed2"); dump(FunctionAnalyzer.analyze("x^2 + )"))
        println("===== sin"); dump(FunctionAnalyzer.analyze("sin x", "0", "2π", true))
        println("===== exp"); dump(FunctionAnalyzer.analyze("(2x − 7)e^(x − 3)", "", "", true))
        println("===== sqrt"); dump(FunctionAnalyzer.analyze("15x − 2x√x", "0", "9"))
        val r = TrigCircle.read(30, true)
        println("TRIG ${r.angle} q=${r.quarter} ${r.values.map { "${it.function}=${it.text}" }} ${r.note}")
        println("ROOTS ${RootSelection.select("π/6 + 2πk; 5π/6 + 2πk", "−5π/2", "−π")}")
        println("ROOTS2 ${RootSelection.select("π/6 + 2πk", "0", "4π")}")
        for (m in CreditMode.entries) {
            val res = CreditSolver.solve(m, CreditContract.EXAMPLES.getValue(m))
            println("CREDIT $m $res".take(3000))
        }
        val t = TriangleSolver.solve(listOf("7", "8", "", "", "", "60"))
        when (t) {
            is TriangleResult.Done -> t.variants.forEach { v ->
                v.captions.forEach { println("TC: $it") }
                v.lines.forEach { println("  [${it.step}] " + it.pieces.joinToString("") { p -> p.text }) }
                println("TA: " + v.answer.map { it.name.joinToString("") { p -> p.text } + "=" + it.value.joinToString("") { p -> p.text } })
                println("FIG ${v.figure} cev=${v.cevians}")
            }
            is TriangleResult.Problem -> println("TP ${t.message}")
        }
        println("IMPOSSIBLE ${TriangleSolver.solve(listOf("1", "2", "5", "", "", ""))}")
        val ssa = TriangleSolver.solve(listOf("6", "8", "", "30", "", ""))
        println("SSA ${(ssa as? TriangleResult.Done)?.let { d -> d.twoNote + " n=" + d.variants.size + " " + d.variants.map { v -> v.answer.map { it.name.joinToString("") { p -> p.text } + "=" + it.value.joinToString("") { p -> p.text } } } } ?: ssa}")
    }
}
