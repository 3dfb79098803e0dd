/*
 * Parses a formula text and builds a step-by-step molar mass solution: a preparation step that
 * also shows the first element, one step for each further element, a sum step, and one
 * mass-fraction step per element. Captions are collected in order in one shared list. Each row and
 * formula line stores the 1-based number of its caption. A parse error becomes
 * MolarResult.Problem; otherwise the pieces are packed into a MolarLayout and returned as Done.
 */
package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs
import kotlin.math.roundToLong

/** Считает молярную массу пошагово. */
object MolarCalculator {

    fun compute(text: String, table: MassTable = MassTable.SCHOOL): MolarResult {
        val formula = try {
            FormulaParser.parse(text)
        } catch (error: FormulaError) {
            // A FormulaError stops the calculation here; its message, or the fallback text when it
            // is null, becomes the Problem.
            return MolarResult.Problem(error.message ?: "Не удалось разобрать формулу")
        }

        val formulaLine = formula.tokens.map {
            if (it.subscript) Piece.Sub(it.text) else Piece.Plain(it.text)
        }
        val captions = mutableListOf<String>()

        // Добавляет подпись и возвращает номер шага (с единицы).
        fun addStep(caption: String): Int {
            captions.add(caption)
            // The size after adding is the new step's 1-based number, so captions[step - 1] is its
            // text.
            return captions.size
        }

        // Шаг 1: подготовка — как считать.
        val notes = buildList {
            if (formula.hasBrackets) {
                add("Скобки умножают всё, что внутри, на индекс за ними.")
            }
            for (hydrate in formula.hydrates) {
                add("$hydrate — молекулы воды или другой части кристаллогидрата, " +
                    "их атомы тоже входят в массу.")
            }
        }.ifEmpty { listOf("Считаем атомы каждого элемента по индексам.") }

        val foldNote = buildString {
            append(notes.joinToString(" "))
            append(if (table == MassTable.SCHOOL)
                " Массы — целые, у хлора 35,5." else " Массы — из таблицы, как есть.")
        }
        val stepFold = addStep(foldNote)

        // Шаг 2: табличка «элемент — атомы — масса».
        val rows = formula.atoms.entries.mapIndexed { i, (symbol, n) ->
            val element = Elements.bySymbol(symbol)!!
            val mass = if (table == MassTable.SCHOOL) element.schoolMass else element.mass
            val total = mass * n
            // Only rows after the first open a new step: with two elements, the second gets step 2
            // and the first shares step 1.
            val stepTable = if (i == 0) stepFold else addStep(buildString {
                append("$symbol: ${atoms(n)}, Ar = ${number(mass)}")
                if (n > 1) append(", вместе ${number(total)}.") else append(".")
            })
            MolarRow(symbol, n, mass, total, stepTable)
        }
        // Первая строка таблицы показывается на шаге подготовки — дописываем её в ту же подпись.
        val first = rows.first()
        // stepFold is 1-based, so subtracting one gives the list index of the preparation caption.
        captions[stepFold - 1] += " ${first.symbol}: ${atoms(first.count)}, Ar = ${number(first.mass)}" +
            if (first.count > 1) ", вместе ${number(first.total)}." else "."

        // Шаг 3: сумма.
        val mr = rows.sumOf { it.total }
        // Mr is rounded to two decimals only for the text; the shares below divide by the
        // unrounded sum.
        val mrText = number(round(mr, 2))
        val sum = rows.joinToString(" + ") {
            if (it.count > 1) "${it.count} · ${number(it.mass)}" else number(it.mass)
        }
        val lines = mutableListOf<FormulaLine>()
        val stepSum = addStep("Складываем массы всех атомов. Молярная масса численно равна Mr: M = $mrText г/моль.")
        lines.add(FormulaLine(
            listOf(Piece.Plain("M"), Piece.Sub("r"), Piece.Plain("(")) + formulaLine +
                Piece.Plain(") = $sum = $mrText"),
            stepSum,
        ))

        // Шаг 4: массовые доли.
        val shares = rows.map { round(it.total / mr * 100, 1) }
        // Each share is rounded to tenths on its own, so the sum can drift: three shares of 33.3
        // give 99.9.
        rows.forEachIndexed { i, row ->
            val last = i == rows.lastIndex
            // Recomputed on every row but read only on the last one, where the closing remark is
            // chosen.
            val total = round(shares.sum(), 1)
            val sumClosure = if (last) {
                when {
                    rows.size == 1 -> " Элемент один — его доля 100 %."
                    // The comparison uses a tolerance because rounded doubles may not land exactly
                    // on 100.0.
                    abs(total - 100.0) < 1e-9 -> " Вместе — 100 %."
                    else -> " Вместе ${number(total)} %, а не 100: доли округлены до десятых."
                }
            } else ""
            val step = addStep(
                "Массовая доля ${row.symbol} — его часть в Mr.$sumClosure"
            )
            lines.add(FormulaLine(
                listOf(Piece.Plain("ω(${row.symbol}) = ${number(round(row.total, 3))} / $mrText · 100 % =" +
                    " ${number(shares[i])} %")),
                step,
            ))
        }

        val answer = listOf<Piece>(Piece.Plain("M(")) + formulaLine +
            Piece.Plain(") = $mrText г/моль")

        return MolarResult.Done(MolarLayout(formulaLine, rows, stepFold, lines, captions, answer))
    }

    // MARK: - Форматы чисел

    private fun atoms(n: Int): String = when {
        // This is Russian plural agreement: 1 and 21 give «атом», 11 gives «атомов», 2 and 22 give
        // «атома», 12–14 give «атомов».
        n % 10 == 1 && n % 100 != 11 -> "$n атом"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "$n атома"
        else -> "$n атомов"
    }

    private fun round(value: Double, digits: Int): Double {
        var factor = 1.0
        // The factor is 10^digits; for digits 2, 3.14159 becomes 314.159, then 314, then 3.14.
        repeat(digits) { factor *= 10 }
        return (value * factor).roundToLong() / factor
    }

    /**
     * Число для текста: без хвоста «,0», с запятой. Округляет до 3 знаков —
     * иначе двоичная арифметика печатает 3,5500000000000003 вместо 3,55.
     */
    fun number(value: Double): String {
        val r = round(value, 3)
        // Whole values print without a fraction, e.g. 18.0 gives "18".
        if (r == r.toLong().toDouble()) return r.toLong().toString()
        val whole = r.toLong()
        // The fraction is turned into thousandths padded to three digits: 35.05 gives 50, then
        // "050", and after trimming the output is "35,05".
        val frac = ((abs(r - whole) * 1000).roundToLong()).toString().padStart(3, '0')
        val trimmed = frac.trimEnd('0')
        return "$whole,$trimmed"
    }
}
