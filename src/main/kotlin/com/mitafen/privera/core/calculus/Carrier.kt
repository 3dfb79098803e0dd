package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** Носитель следующей стадии вывода; у каждого вида есть рациональная функция [d]. */
sealed interface Carrier {
    /**
     * Every variant exposes d, so callers can read it without matching on the kind.
     */
    val d: RationalFunction
    data class Ratio(override val d: RationalFunction) : Carrier           // рациональный носитель
    /** Носитель с множителем [k] при ln [u]. */
    data class LnFactor(override val d: RationalFunction, val k: Fraction, val u: Polynomial) : Carrier
    data class Half(override val d: RationalFunction) : Carrier
    data class ExpT(override val d: RationalFunction) : Carrier
}
