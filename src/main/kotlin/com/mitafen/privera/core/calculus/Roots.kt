package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.addExact
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.isqrt
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.quadratic.mulExact
import kotlin.math.abs
import kotlin.math.max
import com.mitafen.privera.core.steps.Piece

/**
 * Разложение многочлена с рациональными коэффициентами: содержание, рациональные корни
 * и точное разложение остатка степени 2 или 4; что точно не раскладывается — численно.
 * Дробные коэффициенты сводятся к примитивному (sign-нормированному) многочлену.
 */
object Roots {
    private const val MAX_EXACT = 1_000_000_000_000L
    private const val MAX_PAIRS = 100_000L

    fun factor(p: Polynomial): Factorization {
        // Overflow while clearing denominators falls back to one factor with content one and all
        // roots numeric.
        require(!p.isZero) { "нулевой многочлен не раскладывают" }
        val (content, prim) = try {
            primitive(p)
        } catch (e: ArithmeticException) {
            return Factorization(Fraction.ONE, listOf(Factor(p, 1)), approximate(p).map { Root(it, 1) })
        }

        var rest = prim
        // Кратность нулевого корня — вынесенная степень x.
        var zeroMult = 0
        while (rest.degree > 0 && rest.coefficient(0).isZero) {
            rest = rest.divMod(Polynomial.X).first
            zeroMult++
        }
        // рациональные корни → кратность
        val rational = mutableListOf<Pair<Fraction, Int>>()
        val rest2 = try {
            if (rest.degree > 0 && searchable(rest)) {
                for (r in candidates(rest)) {
                    // This is only a floating-point filter; divideByRoot decides exactly whether r
                    // is a root.
                    if (!nearZero(rest, r)) continue
                    while (rest.degree > 0) {
                        // Dividing again while exact counts multiplicity; null means r does not
                        // divide what is left.
                        val q = divideByRoot(rest, r) ?: break
                        rest = q
                        val last = rational.lastOrNull()
                        // Candidates are sorted and each one is exhausted before the next, so a
                        // repeated root is always the last entry.
                        if (last != null && last.first == r) rational[rational.lastIndex] = r to (last.second + 1)
                        else rational += r to 1
                    }
                }
                remainder(rest) // null → остаток целиком численно
            } else {
                null
            }
        } catch (e: ArithmeticException) {
            // Rational roots and divisions that finished before the overflow are kept, because
            // rest was already reduced; only what is left is approximated.
            null // переполнение на больших коэффициентах — всё численно
        }

        val factors = mutableListOf<Factor>()
        val roots = mutableListOf<Root>()
        if (zeroMult > 0) {
            factors += Factor(Polynomial.X, zeroMult)
            roots += Root(RealValue.Rational(Fraction.ZERO), zeroMult)
        }
        for ((r, m) in rational) {
            factors += Factor(linearFactor(r), m)
            roots += Root(RealValue.Rational(r), m)
        }
        if (rest.degree > 0) {
            val tail = rest2 ?: listOf(Factor(rest, 1) to approximate(rest)) // не разложился — целиком численно
            for ((f, vals) in tail) {
                factors += f
                roots += vals.map { Root(it, f.power) }
            }
        }
        return Factorization(content, factors, roots.sortedBy { it.value.approx })
    }

    /** Примитивная часть: sign-нормированный целочисленный многочлен и содержание. */
    private fun primitive(p: Polynomial): Pair<Fraction, Polynomial> {
        var den = 1L
        for (c in p.coefficients) den = lcm(den, c.den)
        val ints = p.coefficients.map { c -> mulExact(c.num, den / c.den) }
        var g = 0L
        for (n in ints) g = gcd(g, n)
        // Negating g gives the primitive part a positive leading coefficient, so the sign lives in
        // the content.
        if (p.leading.negative) g = -g
        val content = Fraction.of(g, den)
        return content to Polynomial.of(ints.map { Fraction.of(it / g) })
    }

    /**
     * For r = 1/2 this gives 2x − 1, the same divisor divideByRoot uses.
     */
    private fun linearFactor(r: Fraction) = Polynomial.of(listOf(Fraction.of(-r.num), Fraction.of(r.den))) // den·x − num

    private fun approximate(p: Polynomial): List<RealValue> =
        numericRoots(p.coefficients.map { it.toDouble() }).map { RealValue.Approximate(it) }

    /** Полный ли это поиск рациональных корней (иначе кандидатов безмерно много → всё численно). */
    private fun searchable(p: Polynomial): Boolean {
        val a0 = abs(p.coefficient(0).num)
        val an = abs(p.leading.num)
        if (a0 > MAX_EXACT || an > MAX_EXACT) return false
        // The product of divisor counts bounds the number of candidate pairs, before signs.
        return divisors(a0).size.toLong() * divisors(an).size <= MAX_PAIRS
    }

    /** Рациональная теорема: p/q, p | a0, q | aₙ; правее границы Коши корней нет. */
    private fun candidates(p: Polynomial): List<Fraction> {
        var cauchy = abs(p.coefficient(0).toDouble() / p.leading.toDouble())
        for (i in 1 until p.degree) cauchy = max(cauchy, abs(p.coefficient(i).toDouble() / p.leading.toDouble()))
        val bound = 1.0 + cauchy
        val out = LinkedHashSet<Fraction>()
        for (u in divisors(abs(p.coefficient(0).num))) for (v in divisors(abs(p.leading.num))) {
            for (s in longArrayOf(-1L, 1L)) {
                // Candidates beyond the Cauchy bound are dropped; for x² − 5x + 6 the bound is 1 +
                // 6 = 7, so ±1, ±2, ±3 and ±6 all remain.
                if (u.toDouble() / v > bound) continue
                out += Fraction.of(s * u, v)
            }
        }
        return out.toList().sorted()
    }

    private fun nearZero(p: Polynomial, r: Fraction): Boolean { // схема Горнера, |P(x)| ≤ 1e-9·Σ|aᵢ||x|ⁱ
        val x = r.toDouble()
        var acc = 0.0
        var mag = 0.0
        for (c in p.coefficients.asReversed()) {
            acc = acc * x + c.toDouble()
            mag = mag * abs(x) + abs(c.toDouble())
        }
        return abs(acc) <= 1e-9 * mag
    }

    /** Синтетическое деление на (x − u/v); частное — с целыми коэффициентами, иначе null. */
    private fun divideByRoot(p: Polynomial, r: Fraction): Polynomial? {
        val u = r.num
        val v = r.den
        val a = p.coefficients.map { it.num } // из примитивности знаменатель у всех = 1
        val n = p.degree
        val q = LongArray(n)
        var carry = a[n]
        for (i in n downTo 1) {
            // The quotient is by v·x − u, not x − u. For 2x² − 3x + 1 and r = 1/2, q = x − 1 and
            // the final carry is 0.
            if (carry % v != 0L) return null
            q[i - 1] = carry / v
            carry = addExact(a[i - 1], mulExact(u, q[i - 1]))
        }
        if (carry != 0L) return null
        return Polynomial.of(q.map { Fraction.of(it) })
    }

    private fun divisors(n: Long): List<Long> {
        val out = mutableListOf<Long>()
        var i = 1L
        // Each divisor pair i, n/i is added once and a square root is not repeated; the list is
        // unsorted. For n = 0 it is empty.
        while (i * i <= n) {
            if (n % i == 0L) {
                out += i
                if (i != n / i) out += n / i
            }
            i++
        }
        return out
    }

    /**
     * Остаток после вынесения рациональных корней: степень 2 — корни трёхчлена, степень 4 —
     * полный квадрат или произведение двух квадратных трёхчленов с целыми коэффициентами;
     * null — остаток целиком численно.
     */
    private fun remainder(r: Polynomial): List<Pair<Factor, List<RealValue>>>? =
        when (r.degree) {
            0 -> emptyList()
            2 -> listOf(Factor(r, 1) to quadraticRoots(r))
            4 -> {
                val s = square(r)
                if (s != null) {
                    // A square factor has power 2, and its roots are listed once with multiplicity
                    // 2.
                    listOf(Factor(s, 2) to quadraticRoots(s))
                } else {
                    split(r)?.map { f -> Factor(f, 1) to quadraticRoots(f) }
                }
            }
            else -> null // прочие степени → целиком численно
        }

    /** r с точностью до множителя — квадрат трёхчлена? Вернуть его примитивную часть. */
    private fun square(r: Polynomial): Polynomial? {
        val m = r.monic() // x⁴ + a x³ + b x² + c x + d
        val h = m.coefficient(3) * Fraction.of(1, 2)
        // For (x² + hx + k)² the x³ coefficient is 2h and the x² coefficient is h² + 2k. For x⁴ +
        // 2x³ + 3x² + 2x + 1 this gives h = 1 and k = 1.
        val k = (m.coefficient(2) - h * h) * Fraction.of(1, 2) // пересобираем q = x² + h x + k
        val q = Polynomial.of(listOf(k, h, Fraction.ONE))
        // The full product check rejects quartics where only the top coefficients match.
        return if (q * q == m) primitive(q).second else null
    }

    /** r = (p x² + … )(s x² + … ) с целыми коэффициентами? Перебор делителей старшего и свободного членов. */
    private fun split(r: Polynomial): List<Polynomial>? {
        val a = r.leading.num
        val b = r.coefficient(3).num
        val c = r.coefficient(2).num
        val d = r.coefficient(1).num
        val e = r.coefficient(0).num
        // e is non-zero here because zero roots were removed earlier, so e / uSigned is exact.
        for (p in divisors(a)) for (u in divisors(abs(e))) for (uu in longArrayOf(1, -1)) {
            val uSigned = uu * u
            val s = a / p
            val q = e / uSigned
            // (p x² + qq x + uSigned)(s x² + tt x + q): b = p·tt + s·qq, d = q·qq + uSigned·tt —
            // линейная система по qq, tt; при нулевом определителе — квадратное уравнение через c.
            val pairs = mutableListOf<Pair<Long, Long>>()
            // Cramer's rule on b = p·tt + s·qq and d = q·qq + uSigned·tt; only integer solutions
            // are kept.
            val det = addExact(mulExact(s, uSigned), -mulExact(p, q))
            if (det != 0L) {
                val numQ = addExact(mulExact(b, uSigned), -mulExact(p, d))
                val numT = addExact(mulExact(s, d), -mulExact(q, b))
                if (numQ % det == 0L && numT % det == 0L) pairs += numQ / det to numT / det
            } else if (mulExact(d, p) == mulExact(b, uSigned)) {
                val constC = addExact(addExact(c, -mulExact(p, q)), -mulExact(uSigned, s))
                val disc = addExact(mulExact(b, b), -mulExact(mulExact(4, s), mulExact(p, constC)))
                if (disc >= 0) {
                    val z = isqrt(disc)
                    if (z * z == disc) for (num in listOf(b + z, b - z)) {
                        if (num % (2 * s) != 0L) continue
                        val qq = num / (2 * s)
                        val tt = addExact(b, -mulExact(s, qq))
                        if (tt % p == 0L) pairs += qq to tt / p
                    }
                }
            }
            for ((qq, tt) in pairs) {
                val f1 = Polynomial.descending(p, qq, uSigned)
                val f2 = Polynomial.descending(s, tt, q)
                // The x² coefficient c is not used when det ≠ 0, so the product is checked against
                // r.
                if ((f1 * f2) == r) return listOf(f1, f2)
                    .sortedWith(compareBy({ abs(it.coefficient(0).toDouble() / it.leading.toDouble()) },
                        { it.coefficient(1).toDouble() / it.leading.toDouble() }))
            }
        }
        return null
    }

    private fun quadraticRoots(q: Polynomial): List<RealValue> { // корни a x² + b x + c
        val a = q.coefficient(2)
        val b = q.coefficient(1)
        val c = q.coefficient(0)
        val disc = b * b - Fraction.of(4) * a * c
        // A negative discriminant keeps the factor but gives no real roots.
        if (disc.negative) return emptyList()
        if (disc.isInteger && disc.num <= MAX_EXACT) {
            val twoA = Fraction.of(2) * a
            return listOf(-1L, 1L).map { s ->
                surd(-b / twoA, Fraction.of(s) / twoA, disc.num)
            }.sortedBy { it.approx }
        }
        return approximate(q) // дискриминант не целый или слишком велик → численно
    }

}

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
  val derivative = (1..n).map { k -> k * c[k] }
  val stops =
    (listOf(-bound) + numericRoots(derivative, false).filter { it > -bound && it < bound }.sorted() + bound)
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
  if (factors.isEmpty()) return listOf(Piece.Plain(constant.short()))
  val out = ArrayList<Piece>()
  if (constant == Fraction.ONE) else if (constant == Fraction.ONE.unaryMinus()) out.add(Piece.Plain("−")) else
    if (constant.isInteger || constant.decimal() != null) out.add(Piece.Plain(constant.short())) else out.add(Piece.Plain(constant.short() + " · "))

  val bare = factors.size == 1 && factors[0].power == 1 && constant == Fraction.ONE
  for (f in factors) {
    val body = if (f.polynomial == Polynomial.X || bare) f.polynomial.pieces() else listOf(Piece.Plain("(")) + f.polynomial.pieces() + listOf(Piece.Plain(")"))
    out.addAll(body)
    if (f.power > 1) out.add(Piece.Sup(f.power.toString()))
  }
  return merge(out)
}
