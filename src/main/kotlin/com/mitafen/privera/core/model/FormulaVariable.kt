package com.mitafen.privera.core.model

/**
 * One formula variable and its allowed range. A bound is inclusive unless
 * [minStrict]/[maxStrict] is set, in which case that bound is excluded.
 */
public data class FormulaVariable(
    val name: String,
    val label: String,
    val unit: String,
    val min: Double? = null,
    val minStrict: Boolean = false,
    val max: Double? = null,
    val maxStrict: Boolean = false,
) {
    /**
     * A null bound leaves that side open. With min = 0 and minStrict, 0 fails and 0.5 passes; NaN
     * fails any set bound.
     */
    public fun allows(value: Double): Boolean =
        (min == null || if (minStrict) value > min else value >= min) &&
            (max == null || if (maxStrict) value < max else value <= max)
}
