package com.mitafen.privera.core.calculus

/**
 * Нули тригонометрического выражения: серии решений и отдельные корни.
 */
class TrigZeros(
    val series: List<Series>,
    val roots: List<RealValue>,
    val equation: String,
    val none: String?,
) {
    /**
     * Emptiness ignores `none`; only series and roots count.
     */
    val isEmpty: Boolean get() = series.isEmpty() && roots.isEmpty()
}
