package com.mitafen.privera.core.calculus

/** A sum of terms `R(x)·u(x)`, reduced so each carrier `u` occurs exactly once. */
class Terms private constructor(val map: Map<Base, RationalFunction>) {

    /** The `u = 1` (carrier-free) component. */
    val rational: RationalFunction
        get() = map[Base.One] ?: ZERO_FN

    /** True when every term is carrier-free. */
    val isRational: Boolean
        get() = map.keys.all { it == Base.One }

    operator fun plus(o: Terms): Terms {
        val out = map.toMutableMap()
        for ((b, r) in o.map) {
            val s = out[b]?.plus(r) ?: r
            // Dropping a zero sum keeps the rule that no carrier maps to a zero coefficient, so
            // the empty map is zero.
            if (s.num.isZero) out.remove(b) else out[b] = s
        }
        return Terms(out)
    }

    operator fun unaryMinus(): Terms = Terms(map.mapValues { (_, v) -> -v })

    operator fun minus(o: Terms): Terms = this + (-o)

    operator fun times(o: Terms): Terms {
        var acc = Terms(emptyMap())
        for ((b1, r1) in map)
            for ((b2, r2) in o.map) {
                // Tested before [product], which throws for any radical paired with a carrier
                // other than 1.
                acc = acc + if (b1 is Base.Sqrt && b1 == b2) {
                    // √u·√u = u: the square of a radical is the rational it carries
                    of(Base.One, r1 * r2 * RationalFunction.of(b1.u))
                } else {
                    of(product(b1, b2), r1 * r2)
                }
            }
        return acc
    }

    /** Division supports only a single-term divisor whose carrier is `1` or an exponential. */
    operator fun div(o: Terms): Terms {
        // An empty divisor is zero; a divisor of more than one term cannot be inverted here.
        val single = o.map.entries.singleOrNull()
            ?: throw if (o.map.isEmpty()) PolynomialSyntaxError("Делить на ноль нельзя") else UnsupportedShape()
        val (b, r) = single
        val inv = when (b) {
            Base.One -> Base.One
            // the inverse of E(g) is E(-g)
            is Base.E -> Base.E(-b.g)
            else -> throw UnsupportedShape()
        }
        // r is nonzero because zero coefficients are never stored; dividing by 2·e^x multiplies by
        // ½·e^(-x).
        return this * of(inv, ONE_FN / r)
    }

    companion object {
        /** `r · u`, collapsing a zero coefficient and normalising the carrier. */
        fun of(b: Base, r: RationalFunction): Terms = when {
            // A zero coefficient gives the empty sum rather than a stored zero.
            r.num.isZero -> Terms(emptyMap())
            else -> Terms(mapOf(normalized(b) to r))
        }

        fun rational(r: RationalFunction): Terms = of(Base.One, r)

        /** `e^0` is `1`: collapse so the constant never hides under a carrier. */
        private fun normalized(b: Base): Base =
            if (b is Base.E && b.g.isZero) Base.One else b

        /** The carrier product of two bases, as a single [Base]. */
        private fun product(a: Base, b: Base): Base = when {
            a == Base.One -> b
            b == Base.One -> a
            // e^g1 · e^g2 = e^(g1+g2); e^0 collapses to 1.
            a is Base.E && b is Base.E -> normalized(Base.E(a.g + b.g))
            // other products are unsupported; √u·√u is handled in [times].
            else -> throw UnsupportedShape()
        }
    }
}
