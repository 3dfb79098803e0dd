package com.mitafen.privera.core.triangle

/**
 * The known sides and angles of the triangle. [side] and [angle] hold the exact values; [raw] holds a side's text as typed,
 * used in formulas instead of the exact value when present. [given] is the set of items that were given.
 */
internal class Known(val given: Set<Int>) {
    val side = arrayOfNulls<TValue>(3)
    val raw = arrayOfNulls<String>(3)
    val angle = arrayOfNulls<TAngle>(3)

    /**
     * Throws if side i is still unknown; indices run 0 to 2.
     */
    fun side(i: Int): TValue = side[i]!!

    fun angle(k: Int): TAngle = angle[k]!!

    /** Side `i` as text for use inside a formula: the raw when given, otherwise the exact form. */
    fun sub(i: Int): String = raw[i] ?: value(side(i))

    /**
     * Text that isNumber accepts is squared as is, e.g. 5 gives 5²; other text is bracketed first.
     */
    fun square(i: Int): String = sub(i).let { if (isNumber(it)) "$it\u00B2" else "($it)\u00B2" }

    /**
     * Text with a space or slash is bracketed so it multiplies as one factor, e.g. 3/4 becomes
     * (3/4).
     */
    fun factor(i: Int): String = sub(i).let { if (it.contains(' ') || it.contains('/')) "($it)" else it }

    fun degrees(k: Int): String = degrees(angle(k))

    fun copy(): Known = Known(given).also { other ->
        side.copyInto(other.side)
        raw.copyInto(other.raw)
        angle.copyInto(other.angle)
    }
}
