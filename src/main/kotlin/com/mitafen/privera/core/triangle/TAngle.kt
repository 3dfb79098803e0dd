/*
 * Models one triangle angle as its degrees plus its sine and cosine, each a TValue that may hold
 * an exact form or only a double. The factories build an angle from degrees, a cosine or a sine.
 * Each first tries the 15° step tables for exact results and otherwise falls back to
 * floating-point trig. third derives the last angle from two known ones.
 */
package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.calculus.arccosTable
import com.mitafen.privera.core.calculus.arcsinTable
import com.mitafen.privera.core.calculus.cosTable
import com.mitafen.privera.core.calculus.short
import com.mitafen.privera.core.calculus.sinTable
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.approx
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

data class TAngle(
    val degrees: TValue,
    val sin: TValue,
    val cos: TValue,
) {
    /**
     * Only rational exact degrees print without "≈". Irrational or approximate degrees fall back
     * to the approximation.
     */
    fun text(): String {
        val d =
            degrees.exact?.rational
                ?.let { it.short() + "°" }
        return d ?: ("≈ " + approx(degrees.approx) + "°")
    }

    // cos(x / 2) = sqrt((1 + cos x) / 2)
    fun halfCos(): TValue = (TValue.of(1) + cos).div(TValue.of(2)).sqrt()

    companion object {
        private val ONE = TValue.of(1)
        private val STRAIGHT = TValue.of(180)

        fun ofDegrees(d: Fraction): TAngle = ofDegrees(TValue.of(d))

        private fun ofDegrees(d: TValue): TAngle {
            // Multiples of 15° are looked up in the exact trig table.
            val stq = d.exact?.rational?.times(Fraction.of(1, 15))
            val step =
                if (stq != null && stq.isInteger) {
                    stq.num.toInt()
                } else {
                    null
                }
            if (step != null) {
                return TAngle(d, TValue.of(sinTable(step)), TValue.of(cosTable(step)))
            }
            // Converts degrees to radians for kotlin.math.
            val rad = d.approx * Math.PI / 180.0
            return TAngle(d, TValue.approx(sin(rad)), TValue.approx(cos(rad)))
        }

        fun ofCos(cos: TValue): TAngle {
            // The positive root holds because sine is non-negative on 0–180°.
            val sin = (ONE - cos * cos).sqrt()
            val step = cos.exact?.let { arccosTable(it) }
            val deg =
                if (step != null) {
                    TValue.of(step * 15L)
                } else {
                    // Clamping keeps rounding drift outside [-1, 1] from making acos return NaN.
                    TValue.approx(acos(cos.approx.coerceIn(-1.0, 1.0)) * 180.0 / Math.PI)
                }
            return TAngle(deg, sin, cos)
        }

        // A sine fits two angles, so obtuse picks 180° minus the acute one and negates the cosine.
        // For example, sin 1/2 gives 150° and cos −√3/2.
        fun ofSin(
            sin: TValue,
            obtuse: Boolean,
        ): TAngle {
            val cos = (ONE - sin * sin).sqrt()
            val step = sin.exact?.let { arcsinTable(it) }
            val acute =
                if (step != null) {
                    TValue.of(step * 15L)
                } else {
                    TValue.approx(asin(sin.approx.coerceIn(-1.0, 1.0)) * 180.0 / Math.PI)
                }
            return if (obtuse) {
                TAngle(STRAIGHT - acute, sin, TValue.of(0) - cos)
            } else {
                TAngle(acute, sin, cos)
            }
        }

        // Tries C = 180° − A − B in the table first. Otherwise cos C = −cos(A+B) = sinA·sinB −
        // cosA·cosB and sin C = sin(A+B), which keeps exactness that floating-point degrees would
        // lose.
        fun third(a: TAngle, b: TAngle): TAngle {
            val deg = STRAIGHT - a.degrees - b.degrees
            val table = ofDegrees(deg)
            if (table.sin.isExact) return table
            val cosC = a.sin * b.sin - a.cos * b.cos
            val step = cosC.exact?.let { arccosTable(it) }
            return TAngle(
                if (step != null) TValue.of(step * 15L) else deg,
                a.sin * b.cos + a.cos * b.sin,
                cosC,
            )
        }
    }
}
