package com.mitafen.privera.core.intervals

import com.mitafen.privera.core.calculus.Polynomial
import com.mitafen.privera.core.calculus.RealValue

/** Нуль числителя или полюс знаменателя, лежащий на оси. */
data class ZeroPoint(
    val x: RealValue,
    /** Кратность нуля в числителе (0 — не корень числителя). */
    val num: Int,
    /** Кратность полюса в знаменателе (0 — не полюс). */
    val den: Int,
    /** Выколотая точка. */
    val hole: Boolean,
    /** Многочлен-сомножитель, связанный с точкой, если есть. */
    val factor: Polynomial?,
) {
    /** Точка не входит в решение: полюс или выколотая. */
    val excluded: Boolean get() = den > 0 || hole
    /** Нечётная суммарная кратность: знак меняется при переходе через точку. */
    val flips: Boolean get() = (num + den) % 2 == 1
}
