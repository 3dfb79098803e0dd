package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.Piece

/** Вещественные корни многочлена с коэффициентами c (c[i] при x^i). */
fun numericRoots(c: List<Double>): List<Double> = numericRoots(c, true)

private fun numericRoots(c: List<Double>, certain: Boolean): List<Double> {
  val n = c.size - 1
  if (n < 1) return emptyList()
  if (n == 1) return listOf(-c[0] / c[1])
  // Граница Коши: все корни лежат в (-bound, bound)
  val bound = 1.0 + (1 until n).fold(Math.abs(c[0] / c[n])) { m, k -> kotlin.math.max(m, Math.abs(c[k] / c[n])) }
  // Derivative coefficients. Its roots cut (-bound, bound) into pieces where the polynomial is
  // monotone, so each piece holds at most one root.
  val wall = (1..n).map { k -> k * c[k] }
  val stops =
    (listOf(-bound) + numericRoots(wall, false).filter { it > -bound && it < bound }.sorted() + bound)
  val value: (Double) -> Double = { x -> c.foldRight(0.0) { k, acc -> acc * x + k } }
  // Only the outer call checks. A near-zero value at a stop would make a sign change unreliable.
  if (certain) {
    for (x in stops) {
      val scale = c.foldRight(0.0) { k, acc -> acc * Math.abs(x) + Math.abs(k) }
      if (Math.abs(value(x)) <= 1e-10 * scale) throw ArithmeticException("знак не различить в Double")
    }
  }
  fun bisection(left: Double, right: Double): Double? {
    var lo = left
    var hi = right
    val lv = value(lo)
    // No sign change, or a root exactly at the left end, gives no root for this piece.
    if (lv == 0.0 || lv * value(hi) > 0.0) return null
    repeat(200) {
      val mid = (lo + hi) / 2
      // The midpoint is no longer strictly inside, so Double cannot narrow further.
      if (mid <= lo || mid >= hi) return mid
      if (value(mid) * lv > 0.0) lo = mid else hi = mid
    }
    return (lo + hi) / 2
  }

  // Stops ascend, so roots come out sorted.
  return stops.zipWithNext().mapNotNull { (a, b) -> bisection(a, b) }
}

/** Разложение в виде кусков текста: константа и множители со степенями. */
fun Factorization.pieces(): List<Piece> {
  if (factors.isEmpty()) return listOf(Piece.Plain(short(constant)))
  val out = ArrayList<Piece>()
  if (constant == Fraction.ONE) else if (constant == Fraction.ONE.unaryMinus()) out.add(Piece.Plain("−")) else
    if (constant.isInteger() || constant.decimal() != null) out.add(Piece.Plain(short(constant))) else out.add(Piece.Plain(short(constant) + " · "))

  val bare = factors.size == 1 && factors[0].power == 1 && constant == Fraction.ONE
  for (f in factors) {
    val body = if (f.polynomial == Polynomial.X || bare) pieces(f.polynomial) else listOf(Piece.Plain("(")) + pieces(f.polynomial) + listOf(Piece.Plain(")"))
    out.addAll(body)
    if (f.power > 1) out.add(Piece.Sup(f.power.toString()))
  }
  return merge(out)
}
