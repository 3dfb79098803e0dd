package com.mitafen.privera.core.formula

import com.mitafen.privera.core.model.Formula
import com.mitafen.privera.core.model.FormulaVariable
import kotlin.math.abs
import kotlin.math.max

/**
 * Разбор введённых значений формулы: ровно одна переменная остаётся пустой,
 * и её значение вычисляется по остальным.
 */
object FormulaInput {

    sealed interface Outcome {
        /** Движок сосчитал пустую переменную. */
        data class Found(val name: String, val value: Double) : Outcome

        /** Не хватает значений. */
        data object NeedMore : Outcome

        /**
         * Ответа нет: число не разобрано, значение вне допустимых границ
         * или решатель не нашёл корня.
         * [message] уже готова к показу человеку.
         */
        data class Impossible(val message: String) : Outcome
    }

    /** Считает единственную пустую переменную по введённым значениям. */
    fun solve(formula: Formula, entered: Map<String, String>): Outcome {
        val inputs = LinkedHashMap<String, Double>()
        for (v in formula.variables) {
            val text = entered[v.name]
            // Absent and blank entries both count as empty.
            if (text.isNullOrBlank()) continue
            // The first unparsable or out-of-range value ends the loop, and later fields are not
            // checked.
            val value = parse(text)
                ?: return Outcome.Impossible("Это не число")
            if (!v.allows(value)) {
                return Outcome.Impossible("${v.name}: значение должно быть ${boundText(v)}")
            }
            inputs[v.name] = value
        }
        val unnamed = formula.variables.map { it.name }.filter { !inputs.containsKey(it) }
        // Having no empty variable, or two or more, both give NeedMore, so a fully filled form is
        // not checked.
        if (unnamed.size != 1) return Outcome.NeedMore
        val variable = formula.variables.first { it.name == unnamed.single() }

        return when (val solved = FormulaSolver.solve(formula, inputs, variable.name)) {
            is FormulaSolver.Result.NotEnough -> Outcome.NeedMore

            FormulaSolver.Result.NoAnswer -> Outcome.Impossible(
                "По этим значениям ${variable.name} не находится"
            )

            is FormulaSolver.Result.Value -> withinRounding(variable, solved.value, inputs.values)
                ?.let { Outcome.Found(variable.name, it) }
                ?: Outcome.Impossible(
                    "При этих значениях ${variable.name} = ${formatResult(solved.value)}, " +
                        "а должно быть ${boundText(variable)}. Проверьте числа",
                )
        }
    }

    /**
     * Значение чуть за нестрогой границей из-за погрешности округления
     * прижимается к этой границе; иначе null.
     */
    private fun withinRounding(
        variable: FormulaVariable,
        value: Double,
        inputs: Collection<Double>,
    ): Double? {
        if (variable.allows(value)) return value
        // With no inputs the scale is 0, so the tolerance depends on the bound alone.
        val scale = inputs.maxOfOrNull { abs(it) } ?: 0.0
        variable.min?.let { m ->
            if (!variable.minStrict && value < m && (m - value) <= tolerance(m, scale)) {
                // The snapped bound must still pass the other limit; otherwise there is no answer.
                return if (variable.allows(m)) m else null
            }
        }
        variable.max?.let { m ->
            if (!variable.maxStrict && value > m && (value - m) <= tolerance(m, scale)) {
                return if (variable.allows(m)) m else null
            }
        }
        return null
    }

    /**
     * The tolerance grows with the bound or the largest input magnitude and is never below 1e-9.
     */
    private fun tolerance(bound: Double, scale: Double): Double =
        1e-9 * max(1.0, max(abs(bound), scale))

    /** Имена переменных, чьи введённые значения выходят за допустимые границы. */
    fun outOfBounds(formula: Formula, entered: Map<String, String>): Set<String> =
        formula.variables.filter { v ->
            val text = entered[v.name]
            // Blank or unparsable text is not reported; only parsed numbers outside the bounds
            // are.
            text != null && parse(text)?.let { !v.allows(it) } == true
        }.map { it.name }.toSet()

    /** Текст границ: «больше 0», «не меньше 0», «от 0 до 10». */
    fun boundText(variable: FormulaVariable): String {
        val lo = variable.min
        val hi = variable.max
        val below = lo?.let { (if (variable.minStrict) "больше " else "не меньше ") + formatResult(it) }
        val above = hi?.let { (if (variable.maxStrict) "меньше " else "не больше ") + formatResult(it) }
        return when {
            // Only two non-strict bounds become a range. Mixed bounds are joined, as in «больше 0
            // и не больше 10», and no bounds give an empty string.
            lo != null && hi != null && !variable.minStrict && !variable.maxStrict ->
                "от ${formatResult(lo)} до ${formatResult(hi)}"
            below != null && above != null -> "$below и $above"
            else -> below ?: above ?: ""
        }
    }

    /** Разбирает число; запятая считается десятичным разделителем. */
    fun parse(text: String): Double? {
        // "1,5" becomes 1.5, and surrounding spaces are dropped.
        val value = text.trim().replace(',', '.').toDoubleOrNull() ?: return null
        // Переполнение (например, 1e309) и NaN числом не считаются.
        return value.takeIf { abs(it) <= Double.MAX_VALUE }
    }
}
