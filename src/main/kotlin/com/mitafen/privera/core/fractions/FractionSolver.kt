/*
 * Turns entered operands into a solution sheet: each operand is parsed into Mixed, a fresh Steps
 * records lines and captions while computing the answer, and all three form a FracLayout. The run
 * helper turns FracError or ArithmeticException into a Problem.
 */
package com.mitafen.privera.core.fractions

/**
 * Builds the step-by-step sheet for an operation between two mixed fractions.
 */
object FractionSolver {

    fun operate(a: Operand, b: Operand, op: FracOp): FracResult = run {
        val x = Mixed.parse(a.whole, a.num, a.den, "первое")
        val y = Mixed.parse(b.whole, b.num, b.den, "второе")
        val s = Steps()
        // Addition and subtraction share one step path, multiplication and division another.
        val answer = when (op) {
            FracOp.ADD, FracOp.SUB -> s.addSub(x, y, op)
            FracOp.MUL, FracOp.DIV -> s.mulDiv(x, y, op)
        }
        FracLayout(s.lines, s.captions, answer)
    }

    /** Reduces a lone fraction to lowest terms. */
    fun reduce(a: Operand): FracResult = run {
        val x = Mixed.parse(a.whole, a.num, a.den, "")
        // A whole number alone is rejected before any step is built.
        if (!x.hasFraction) throw FracError("Впишите дробь: числитель над чертой, знаменатель под ней")
        val s = Steps()
        val answer = s.reduceOnly(x)
        FracLayout(s.lines, s.captions, answer)
    }

    /**
     * An ArithmeticException is reported with a fixed message about numbers being too large, not
     * with its own text.
     */
    private fun run(block: () -> FracLayout): FracResult = try {
        FracResult.Done(block())
    } catch (e: FracError) {
        FracResult.Problem(e.message ?: "Не удалось посчитать")
    } catch (e: ArithmeticException) {
        FracResult.Problem("Слишком большие числа")
    }
}
