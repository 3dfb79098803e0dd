/*
 * Finds whole-number coefficients for substances given as element-to-count maps. It builds one row
 * per element and one column per substance, then reduces the matrix with integer Gauss-Jordan
 * steps. The pivot-free columns decide the result: exactly one gives Unique, more than one gives
 * Ambiguous. None, an entry over the bound, or a non-positive coefficient gives Impossible.
 */
package com.mitafen.privera.core.reaction

/** Подбирает целые коэффициенты как базис одномерного ядра матрицы
 *  «элемент × вещество» (целочисленное исключение Гаусса без дробей). */
object Balancer {

    /**
     * Bound on matrix entries and on the lcm, so products of two entries stay within Long range.
     */
    private const val LIMIT = 1_000_000_000L

    fun balance(substances: List<Map<String, Int>>): Balance {
        val n = substances.size
        val elements = substances.flatMap { it.keys }.distinct()
        // Elements keep their order of first appearance, and a substance lacking an element gets 0
        // in that row.
        val rows = elements.map { e ->
            LongArray(n) { i -> (substances[i][e] ?: 0).toLong() }
        }.toMutableList()

        val pivotCols = mutableListOf<Int>()
        var r = 0
        for (col in 0 until n) {
            // Only rows not yet used as pivots are searched; a column that is all zero there
            // becomes a free column.
            val pivot = (r until rows.size).firstOrNull { rows[it][col] != 0L } ?: continue
            val tmp = rows[r]; rows[r] = rows[pivot]; rows[pivot] = tmp
            val p = rows[r]
            for (i in rows.indices) {
                if (i != r && rows[i][col] != 0L) {
                    val f = rows[i][col]
                    // Cross-multiplying zeroes this column without fractions; for example, pivot 2
                    // and entry 3 give row*2 − pivot*3.
                    val row = LongArray(n) { rows[i][it] * p[col] - p[it] * f }
                    if (row.any { kotlin.math.abs(it) > LIMIT }) return Balance.Impossible
                    rows[i] = row.gcdReduced()
                }
            }
            pivotCols += col
            r++
        }

        val freeCols = (0 until n).filter { it !in pivotCols }
        if (freeCols.isEmpty()) return Balance.Impossible   // только нулевое решение
        if (freeCols.size > 1) return Balance.Ambiguous     // лишние степени свободы

        val free = freeCols.single()
        var denomLcm = 1L
        // Each pivot row now has nonzero entries only in its pivot and the free column. Scaling
        // x[free] by the lcm of the pivot magnitudes therefore makes every division below exact.
        for (i in 0 until r) denomLcm = lcm(denomLcm, kotlin.math.abs(rows[i][pivotCols[i]]))
        if (denomLcm > LIMIT) return Balance.Impossible

        val x = LongArray(n)
        x[free] = denomLcm
        for (i in 0 until r) {
            val col = pivotCols[i]
            // Example: substances {A:1} and {A:−2} give row [1,−2], free column 1, lcm 1, so x =
            // [2,1].
            x[col] = -(rows[i][free] * denomLcm) / rows[i][col]
        }
        // Dividing by the gcd of all entries yields the smallest integer solution.
        val g = x.fold(0L) { acc, v -> gcd(acc, kotlin.math.abs(v)) }
        val sign = if (x[free] < 0) -1 else 1
        val coeffs = x.map { it / g * sign }
        // A zero or negative coefficient, or one beyond Int range, is reported as Impossible.
        if (coeffs.any { it <= 0 || it > Int.MAX_VALUE }) return Balance.Impossible
        return Balance.Unique(coeffs.map { it.toInt() })
    }

    /**
     * Divides every entry by their common gcd to keep values small; with gcd 0 or 1 the same array
     * is returned.
     */
    private fun LongArray.gcdReduced(): LongArray {
        val g = fold(0L) { acc, v -> gcd(acc, kotlin.math.abs(v)) }
        return if (g > 1) LongArray(size) { this[it] / g } else this
    }

    private fun gcd(a: Long, b: Long): Long = if (b == 0L) a else gcd(b, a % b)
    private fun lcm(a: Long, b: Long): Long = a / gcd(a, b) * b
}
