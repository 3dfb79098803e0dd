/*
 * Parses a logic formula and tries every true/false assignment of its sorted variables. It returns
 * either a Problem or a Done table with one column per variable and per distinct compound
 * subformula, numbered caption steps and a summary sentence. build drives the whole process:
 * syntax errors and more than four variables stop it early. Otherwise rows are generated, captions
 * are appended through addStep, and each column records the step number that explains it.
 * postOrder puts every subformula before the formulas containing it, so columns read left to right
 * in evaluation order.
 */
package com.mitafen.privera.core.logic

/**
 * Построение таблицы истинности. На вход — текст вроде
 * `p ∧ q → r`, на выходе [TruthResult] с готовой таблицей, набором
 * пояснений и короткой формулировкой итога.
 *
 * Только выражения с 0–4 различными переменными:
 *  - 0 переменных — константы. Таблица из одной строки.
 *  - 1–4 переменных — полноценный перебор 2^n строк с подстолбцами для
 *    каждой промежуточной подформулы.
 */
object TruthTableBuilder {

    /** Максимум переменных для построения таблицы. */
    const val MAX_VARIABLES = 4

    fun build(text: String): TruthResult {
        val expr = try {
            LogicParser.parse(text)
        } catch (e: LogicSyntaxError) {
            // A syntax error returns early as a Problem, using the exception message when one is
            // present.
            return TruthResult.Problem(e.message ?: "Не удалось разобрать выражение")
        }

        // Sorting fixes both the column order and which bit each variable reads; duplicates are
        // already merged because collectVariables returns a set.
        val variables = collectVariables(expr).sorted()
        if (variables.size > MAX_VARIABLES) {
            return TruthResult.Problem("Не больше 4 переменных")
        }

        // rowCount is 2^n: three variables give 8 rows, and zero variables give 1 row with an
        // empty assignment.
        val rowCount = 1 shl variables.size
        // The first sorted variable takes the highest bit, so rows count up like binary numbers
        // from all false; with p, q, row 2 (binary 10) gives p = true, q = false.
        val rows: List<Map<String, Boolean>> = (0 until rowCount).map { r ->
            variables.mapIndexed { idx, name ->
                name to ((r shr (variables.size - 1 - idx)) and 1 == 1)
            }.toMap()
        }

        // Двоичные наборы — пояснение «как мы перебираем строки».
        val binaryRows = (0 until rowCount).map { index ->
            index.toString(2).padStart(variables.size, '0')
        }

        val steps = mutableListOf<String>()

        // Шаг 1. Описание переменных и принципа заполнения.
        val overview = when (variables.size) {
            // Each branch yields the new step number, so overview is the step id shared by the
            // variable columns and a constant column.
            0 -> addStep(steps, "Переменных нет — в таблице одна строка.")
            1 -> addStep(steps, "Переменная одна — строки две: 0 и 1. Порядок действий: " +
                "скобки, ¬, ∧, ∨, →, ≡.")
            else -> addStep(
                steps,
                "Переменных ${variables.size} — строк " +
                    "${List(variables.size) { "2" }.joinToString("·")} = $rowCount. " +
                    "Наборы перебираем как двоичные числа: от ${binaryRows.first()} до " +
                    "${binaryRows.last()}. Порядок действий: скобки, ¬, ∧, ∨, →, ≡."
            )
        }

        val columns = mutableListOf<TruthColumn>()

        // Базовые столбцы — переменные (берём голые значения из перебора).
        for (name in variables) {
            columns += TruthColumn(
                header = name,
                values = rows.map { it.getValue(name) },
                step = overview
            )
        }

        // Промежуточные столбцы — подвыражения в порядке post-order.
        val seen = mutableSetOf<String>().apply { addAll(variables) }
        // Variables already have their columns and constants need none, so only Not and Binary
        // nodes add columns.
        for (node in postOrder(expr)) {
            if (node is LogicExpr.Variable || node is LogicExpr.Constant) continue
            val header = node.print()
            // Columns are deduplicated by printed text, so a subformula occurring twice gets one
            // column and one caption; seen starts with the variable names so a header equal to a
            // variable is skipped.
            if (header !in seen) {
                seen += header
                val explanation = when (node) {
                    is LogicExpr.Not -> "НЕ меняет 0 на 1 и 1 на 0."
                    is LogicExpr.Binary -> when (node.op) {
                        LogicOp.AND -> "И равно 1, только когда обе части равны 1."
                        LogicOp.OR -> "ИЛИ равно 1, когда хотя бы одна часть равна 1."
                        LogicOp.IMPLIES -> "импликация ложна только при 1 → 0."
                        LogicOp.EQUIVALENT -> "эквивалентность равна 1, когда части равны."
                    }
                    else -> ""
                }
                // The caption number is stored in the column so each column points at the caption
                // explaining it.
                val stepId = addStep(steps, "$header: $explanation")
                columns += TruthColumn(
                    header = header,
                    values = rows.map { node.evaluate(it) },
                    step = stepId
                )
            }
        }

        // Если всё выражение — константа, добавляем явный столбец с её значением.
        if (expr is LogicExpr.Constant) {
            // A formula that is only a constant gets no column from the loop above, so its value
            // is added here under the overview step.
            val h = expr.print()
            columns += TruthColumn(
                header = h,
                values = rows.map { expr.value },
                step = overview
            )
        }

        val finalValues = rows.map { expr.evaluate(it) }
        val trueCount = finalValues.count { it }

        // Branch order matters: the single-row checks come first so a constant reads as plainly
        // true or false. With 4 rows and 3 true, the one-false-row branch names the falsifying
        // assignment. With 2 rows and 1 true, that same branch wins over the one-true-row branch.
        val summary = when {
            trueCount == rowCount && rowCount == 1 -> "Выражение истинно"
            trueCount == rowCount -> "Выражение истинно во всех строках"
            trueCount == 0 && rowCount == 1 -> "Выражение ложно"
            trueCount == 0 -> "Выражение ложно во всех строках"
            rowCount - trueCount == 1 -> {
                val idx = finalValues.indexOf(false)
                "Выражение ложно в единственной строке: " + describeRow(variables, rows[idx])
            }
            trueCount == 1 -> {
                val idx = finalValues.indexOf(true)
                "Выражение истинно в единственной строке: " + describeRow(variables, rows[idx])
            }
            else -> "Выражение истинно в $trueCount ${rowsWord(trueCount)} из $rowCount"
        }

        addStep(steps, "$summary.")

        return TruthResult.Done(
            TruthTable(
                variables = variables,
                columns = columns,
                captions = steps,
                summary = summary
            )
        )
    }

    /**
     * Picks the Russian word form: 1 and 21 give "строке", while 11 and 16 give "строках".
     */
    private fun rowsWord(n: Int): String =
        if (n % 10 == 1 && n % 100 != 11) "строке" else "строках"

    private fun collectVariables(expr: LogicExpr): Set<String> = when (expr) {
        is LogicExpr.Variable -> setOf(expr.name)
        is LogicExpr.Constant -> emptySet()
        is LogicExpr.Not -> collectVariables(expr.operand)
        is LogicExpr.Binary -> collectVariables(expr.left) + collectVariables(expr.right)
    }

    /**
     * Children come before parents and left before right; for p ∧ ¬q the order is p, q, ¬q, p ∧
     * ¬q.
     */
    private fun postOrder(expr: LogicExpr): List<LogicExpr> = when (expr) {
        is LogicExpr.Variable, is LogicExpr.Constant -> listOf(expr)
        is LogicExpr.Not -> postOrder(expr.operand) + expr
        is LogicExpr.Binary -> postOrder(expr.left) + postOrder(expr.right) + expr
    }

    /**
     * Returns the 1-based number of the step just added, which columns store as step.
     */
    private fun addStep(list: MutableList<String>, text: String): Int {
        list += text
        // The list size after appending equals the new step's 1-based index.
        return list.size
    }

    /**
     * Non-breaking spaces around "=" keep each assignment on one line when the summary wraps.
     */
    private fun describeRow(vars: List<String>, row: Map<String, Boolean>): String =
        vars.joinToString(", ") { v ->
            val value = if (row.getValue(v)) 1 else 0
            "$v\u00A0=\u00A0$value"
        }
}
