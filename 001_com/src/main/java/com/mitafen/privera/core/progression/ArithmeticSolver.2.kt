package com.mitafen.privera.core.progression

import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction

/**
 * When by is 1 the division is left out, showing only a − b.
 */
fun difference(a: Fraction, b: Fraction, by: Long): String =
    if (by == 1L) "${num(a)} − ${par(b)}"
    else "(${num(a)} − ${par(b)}) : ${Num.format(by, 0)}"

/** Буква с коэффициентом: 1 → "t", −1 → "−t", иначе "<k>t". */
fun times(k: Long, letter: String): String = when (k) {
    1L -> letter
    -1L -> "−$letter"
    else -> "${Num.format(k, 0)}$letter"
}
