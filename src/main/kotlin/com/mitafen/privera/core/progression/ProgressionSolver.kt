/*
 * Reads text fields into exact Fractions and natural indices, then dispatches to the arithmetic,
 * infinite-geometric or finite-geometric solver. Validation throws Reject carrying a ready
 * Problem, and solve returns that Problem. Arithmetic overflow anywhere becomes a generic message.
 * It also builds the shared term/sum table, showing only selected rows for long progressions.
 */
package com.mitafen.privera.core.progression

import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction

object ProgressionSolver {
    /**
     * Upper bound for both n and the member index k.
     */
    const val MAX_N = 10_000L

    /** До этого числа членов таблица выводится целиком. */
    private const val TABLE_ALL = 12L

    fun solve(mode: ProgressionMode, input: ProgressionInput): ProgressionResult = try {
        val given = read(input)
        when {
            mode == ProgressionMode.ARITHMETIC -> ArithmeticSolver(given).solve()
            // kind is consulted only for geometric mode; arithmetic ignores it.
            input.kind == GeometricKind.INFINITE -> InfiniteSolver(given).solve()
            else -> GeometricSolver(given).solve()
        }
    } catch (r: Reject) {
        r.problem
    } catch (e: ArithmeticException) {
        ProgressionResult.Problem("Числа слишком большие для точного счёта — проверьте ввод.")
    }

    // --- ввод ---

    private fun read(input: ProgressionInput): Given {
        val index = natural(input.index, ProgressionField.INDEX)
        val member = number(input.member, ProgressionField.MEMBER)
        // A member value without an index is rejected as incomplete and pointed at the index
        // field.
        if (member != null && index == null) {
            // Член без номера использовать нельзя.
            throw Reject(
                "Впишите номер k этого члена.",
                ProgressionField.INDEX,
                true,
            )
        }
        return Given(
            number(input.first, ProgressionField.FIRST),
            number(input.step, ProgressionField.STEP),
            natural(input.n, ProgressionField.N),
            number(input.last, ProgressionField.LAST),
            number(input.sum, ProgressionField.SUM),
            index,
            member,
        )
    }

    /** «1,5», «−3», «1/3», «0,005» — после удаления пробелов и замены запятой и минуса. */
    private val NUMBER = Regex("(-?)(\\d+)(?:\\.(\\d+))?(?:/(\\d+))?")

    /**
     * Blank returns null, meaning not given. "−1,5" becomes "-1.5", so whole = 15 and unit = 10,
     * giving −15/10. "1/3" parses 1 and then divides by 3.
     */
    internal fun number(text: String, field: ProgressionField): Fraction? {
        if (text.isBlank()) return null
        // Ordinary and non-breaking spaces are removed so that grouped digits such as "1 000"
        // parse.
        val clean = text.filterNot { it == ' ' || it == '\u00a0' || it == ' ' }
            .replace(',', '.').replace('−', '-')
        val m = NUMBER.matchEntire(clean) ?: throw Reject("«${text.trim()}» — не число.", field)
        val intPart = m.groupValues[2]
        val fracPart = m.groupValues[3]
        val den = m.groupValues[4]
        // At most 12 + 6 = 18 digits keep the concatenated whole within Long.
        if (intPart.length > 12 || fracPart.length > 6 || den.length > 12)
            throw Reject("Не больше 12 цифр до запятой и 6 после.", field)
        val unit = (0 until fracPart.length).fold(1L) { a, _ -> a * 10L } // длина ≤ 6
        val whole = (intPart + fracPart).toLong()
        var v = Fraction.of(if (m.groupValues[1].isNotEmpty()) -whole else whole, unit)
        if (den.isNotEmpty()) {
            val d = den.toLong()
            if (d == 0L) throw Reject("На ноль делить нельзя.", field)
            v /= Fraction.of(d)
        }
        return v
    }

    /**
     * Zero, negative, non-numeric and out-of-range values are all rejected with the same message.
     */
    private fun natural(text: String, field: ProgressionField): Long? {
        if (text.isBlank()) return null
        val v = text.trim().toLongOrNull()
        if (v == null || v !in 1..MAX_N)
            throw Reject("Номер — натуральное число от 1 до ${Num.format(MAX_N, 0)}.", field)
        return v
    }

    // --- таблица ---

    /** Номера строк таблицы; null — пропуск «…» между началом и концом. */
    internal fun tableIndices(last: Long): List<Long?> =
        if (last <= TABLE_ALL) (1L..last).toList()
        else listOf(1L, 2L, 3L, null, last - 2, last - 1, last)

    /**
     * Column order matches each row built by tableRows.
     */
    internal val TABLE_HEADERS = listOf("Номер", "Член", "Сумма")

    /**
     * The callbacks run only for the listed indices, so a progression with last = 100 evaluates 1,
     * 2, 3, 98, 99 and 100. A null index becomes an ellipsis row.
     */
    internal fun tableRows(
        indices: List<Long?>,
        member: (Long) -> Fraction,
        sum: (Long) -> Fraction,
    ): List<List<String>> = indices.map { k ->
        if (k == null) listOf("…", "…", "…")
        else listOf(Num.format(k, 0), num(member(k)), num(sum(k)))
    }
}
