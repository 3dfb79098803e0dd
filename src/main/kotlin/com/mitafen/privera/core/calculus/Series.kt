/*
 * Models a trigonometric solution series as an exact base with an optional ± arc term plus a
 * multiple of π·k. It gives the approximate value, the point for a given k, and the text form.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** Серия x = base ± arc + period·πk; arcSign — знак при arc (0 — без arc). */
data class Series(
  val base: Exact,
  val period: Int,
  val arcSign: Int = 0,
  val arc: String = "",
  val arcApprox: Double = 0.0
) {
  val approx get() = base.approx + arcSign * arcApprox
  fun at(k: Long): RealValue {
    val e = base + Exact.PI * Fraction.of(period * k)
    if (arcSign == 0) return e.toReal()
    return RealValue.Closed(head(e), e.approx + arcSign * arcApprox)
  }
  /**
   * A zero base is dropped, so base 0 with arcSign −1 reads as "−arc".
   */
  private fun head(e: Exact) = when {
    arcSign == 0 -> e.text()
    e.isZero -> (if (arcSign < 0) "−" else "") + arc
    else -> e.text() + if (arcSign < 0) " − $arc" else " + $arc"
  }
  fun text(): String {
    val step = if (period == 1) "πk" else "2πk"
    if (arcSign == 0 && base.isZero) return step
    return "${head(base)} + $step"
  }
}
