/*
 * Computes the type, area, circumradius, inradius, heights, medians and bisectors of a triangle.
 * Each one is written as a step with explanatory lines into the Builder, and each also yields an
 * answer row and a numeric value. Sides are indexed 0..2, and index 3 + k in t.given marks angle
 * k, the angle opposite side k, as given. The area is computed first because the inradius and the
 * heights depend on it. The semi-perimeter is shared by Heron's formula and by r.
 */
package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.steps.Piece

/**
 * Рассчитывает свойства треугольника, каждое - как отдельный
 * шаг с записью хода вычислений.
 */
object TriangleProperties {

    /**
     * Rows are in calculation order, starting with the type row. Cevians are keyed by the step
     * numbers returned from b.step.
     */
    class Result(
        val rows: List<AnswerRow>,
        /** Отрезки для чертежа по номерам шагов, на которых они вычислены. */
        val cevians: Map<Int, Cevian>,
        /** Численные значения величин по именам (нижний индекс записан через "_"). */
        val values: Map<String, Double>,
    )

    private val TWO = TValue.of(2)
    /**
     * Exact one half, kept as a TValue so the formulas stay in the same value type rather than
     * switching to Double.
     */
    private val HALF: TValue = TValue.of(1L).div(TWO)
    private val PAIRS = listOf(0 to 1, 0 to 2, 1 to 2)

    /**
     * Keys are signum results: −1, 0 and 1 map to acute, right and obtuse in both of the word
     * tables below.
     */
    private val SIGN = mapOf(-1 to "<", 0 to "=", 1 to ">")
    private val ANGLE_WORD = mapOf(-1 to "острый", 0 to "прямой", 1 to "тупой")
    private val KIND = mapOf(
        -1 to "остроугольный", 0 to "прямоугольный", 1 to "тупоугольный")

    internal fun append(b: Builder, t: Known): Result {
        val rows = mutableListOf<AnswerRow>()
        val values = mutableMapOf<String, Double>()
        val s = (0..2).map { t.side(it) }

        rows.add(AnswerRow(
            listOf(Piece.Plain("вид")), listOf(Piece.Plain(kind(b, t))), false))

        val p = (s[0] + s[1] + s[2]) / TWO
        val pLine = "p = (a + b + c) / 2 = (${t.sub(0)} + ${t.sub(1)} + ${t.sub(2)}) / 2" + eq(p)

        /**
         * Heron's formula is used only when all three sides were given; otherwise a given angle is
         * required, and first throws if there is none.
         */
        val heron = (0..2).all { it in t.given }
        var area: TValue
        if (heron) {
            val step = b.step("Площадь — по формуле Герона, p — полупериметр.")
            b.line(pLine, step)
            area = (p * (p - s[0]) * (p - s[1]) * (p - s[2])).sqrt()
            b.line("S = √(p(p − a)(p − b)(p − c)) = √(" +
                factor(p) + " · " + factor(p - s[0]) + " · " + factor(p - s[1]) + " · " + factor(p - s[2]) + ")"
                + eq(area), step)
        } else {
            // Picks the lowest-indexed given angle and pairs it with the two sides that enclose
            // it, as returned by others(k).
            val k = (0..2).first { 3 + it in t.given }
            val (i, j) = others(k)
            area = HALF * s[i] * s[j] * t.angle(k).sin
            b.line("S = 1/2 · ${SIDES[i]}${SIDES[j]} · sin ${ANGLES[k]} = 1/2 · ${t.factor(i)} · ${t.factor(j)} · " +
                ratio(t.angle(k).sin) + eq(area),
                b.step("Площадь — половина произведения двух сторон на синус угла между ними."))
        }
        appendRow(rows, values, listOf(Piece.Plain("S")), area)

        /**
         * Prefers an index whose side and opposite angle were both given, then any given angle,
         * then 0. This keeps the sine-law step on given data where possible.
         */
        val k = (0..2).firstOrNull { it in t.given && 3 + it in t.given }
            ?: (0..2).firstOrNull { 3 + it in t.given } ?: 0
        val r = s[k] / (TWO * t.angle(k).sin)
        b.line("R = ${SIDES[k]} / (2 sin ${ANGLES[k]}) = ${t.factor(k)} / (2 · ${ratio(t.angle(k).sin)})" +
            eq(r), b.step("Радиус описанной окружности — по теореме синусов: a / sin A = 2R."))
        appendRow(rows, values, listOf(Piece.Plain("R")), r)

        val step = b.step("Радиус вписанной окружности: S = pr, значит, r = S / p.")
        /**
         * In the Heron branch, the semi-perimeter line was already printed under the area step, so
         * it is repeated only here.
         */
        if (!heron) {
            b.line(pLine, step)
        }
        val inner = area / p
        b.line("r = S / p = ${factor(area)} / ${factor(p)}" + eq(inner), step)
        appendRow(rows, values, listOf(Piece.Plain("r")), inner)

        val cevians = mutableMapOf<Int, Cevian>()

        val heights = b.step("Высоты — из площади: S = 1/2 · a · h, значит, высота к стороне a равна 2S / a.")
        cevians[heights] = Cevian.HEIGHTS
        for (i in 0..2) {
            // For example, sides 3, 4, 5 give S = 6, so the height to side 5 is 2 · 6 / 5 = 2.4.
            val h = TWO * area / s[i]
            b.line(name("h", i) + Piece.Plain(" = 2S / ${SIDES[i]} = 2 · ${factor(area)} / ${t.factor(i)}" + eq(h)),
                heights)
            appendRow(rows, values, name("h", i), h)
        }

        val medians = b.step("Медиана — половина диагонали параллелограмма, достроенного на двух сторонах. " +
            "Сумма квадратов диагоналей параллелограмма равна сумме квадратов его сторон: (2m)² + a² = 2(b² + c²). " +
            "Отсюда медиана к стороне a равна 1/2 · √(2b² + 2c² − a²).")
        cevians[medians] = Cevian.MEDIANS
        for (i in 0..2) {
            val (j, l) = others(i)
            // For the 3-4-5 triangle, the median to side 5 is 1/2 · √(2 · 9 + 2 · 16 − 25) = 1/2 ·
            // 5 = 2.5.
            val m = (TWO * s[j] * s[j] + TWO * s[l] * s[l] - s[i] * s[i]).sqrt() * HALF
            b.line(name("m", i) + Piece.Plain(" = 1/2 · √(2${SIDES[j]}² + 2${SIDES[l]}² − ${SIDES[i]}²) = " +
                "1/2 · √(2 · ${t.square(j)} + 2 · ${t.square(l)} − ${t.square(i)})" + eq(m)), medians)
            appendRow(rows, values, name("m", i), m)
        }

        val bisectors = b.step("Биссектриса делит треугольник на два, и их площади складываются: " +
            "1/2 · bc · sin A = 1/2 · b · l · sin(A/2) + 1/2 · c · l · sin(A/2). " +
            "По формуле синуса двойного угла sin A = 2 sin(A/2) cos(A/2), отсюда биссектриса угла A " +
            "равна 2bc · cos(A/2) / (b + c).")
        cevians[bisectors] = Cevian.BISECTORS
        for (i in 0..2) {
            val (j, l) = others(i)
            val cosHalf = t.angle(i).halfCos()
            val a = ANGLES[i]
            b.line("cos($a/2) = √((1 + cos $a) / 2) = √((1 + ${ratio(t.angle(i).cos)}) / 2)" +
                eqRatio(cosHalf), bisectors)
            // For an equilateral triangle with side 2, cos 30° = √3/2, so l = 2 · 2 · 2 · (√3/2) /
            // 4 = √3.
            val f = TWO * s[j] * s[l] * cosHalf / (s[j] + s[l])
            b.line(name("l", i) + Piece.Plain(" = 2${SIDES[j]}${SIDES[l]} · cos($a/2) / (${SIDES[j]} + ${SIDES[l]}) = " +
                "2 · ${t.factor(j)} · ${t.factor(l)} · ${ratio(cosHalf)} / (${t.sub(j)} + ${t.sub(l)})"
                + eq(f)), bisectors)
            appendRow(rows, values, name("l", i), f)
        }

        return Result(rows, cevians, values)
    }

    /**
     * Builds a label as a plain letter followed by the side name as a subscript. appendRow turns
     * it into the key such as "h_" plus that side name.
     */
    private fun name(letter: String, i: Int) = listOf(Piece.Plain(letter), Piece.Sub(SIDES[i]))

    /**
     * With exact sides, the sign of (largest side)² minus the sum of the other two squares decides
     * the type. For 3, 4, 5 this gives 25 − 25 = 0, a right triangle. Otherwise the largest angle
     * decides, through the negated sign of its cosine. The method records its step, then adds an
     * isosceles or equilateral note.
     */
    private fun kind(b: Builder, t: Known): String {
        val word: Int
        val sign: Int
        val equal: List<Pair<Int, Int>>
        val exact = (0..2).all { t.side(it).isExact }
        if (exact) {
            val big = (0..2).maxBy { t.side(it).approx }
            val (i, j) = others(big)
            val square = t.side(big) * t.side(big)
            val sum = t.side(i) * t.side(i) + t.side(j) * t.side(j)
            sign = square.minus(sum).signum()
            word = b.step("Вид треугольника — по наибольшей стороне: сравним её квадрат с суммой квадратов двух других.")
            b.line(t.square(big) + " = " + value(square) + " ${SIGN[sign]} " +
                t.square(i) + " + " + t.square(j) + " = " + value(sum) +
                " — угол ${ANGLES[big]} ${ANGLE_WORD[sign]}", word)
            // Exact zero differences are used here, so sides that are equal only approximately do
            // not count as equal.
            equal = PAIRS.filter { (i, j) -> (t.side(i) - t.side(j)).isZero }
        } else {
            val big = (0..2).maxBy { t.angle(it).degrees.approx }
            sign = -t.angle(big).cos.signum()
            word = b.step("Вид треугольника — по наибольшему углу.")
            b.line(angleLine(big, t.angle(big)) + " — угол " + ANGLE_WORD[sign], word)
            equal = PAIRS.filter { (i, j) -> (t.angle(i).degrees - t.angle(j).degrees).isZero }
        }
        val names = if (exact) SIDES else ANGLES
        // One equal pair means isosceles; more than one means equilateral. Labels come from sides
        // or angles, matching the branch that found the pairs.
        val eqSuffix = when (equal.size) {
            0 -> ""
            1 -> {
                b.line(names[equal[0].first] + " = " + names[equal[0].second] +
                    " — треугольник равнобедренный", word)
                ", равнобедренный"
            }
            else -> {
                b.line("${names[0]} = ${names[1]} = ${names[2]} — треугольник равносторонний", word)
                ", равносторонний"
            }
        }
        return KIND[sign] + eqSuffix
    }

    private fun appendRow(rows: MutableList<AnswerRow>, values: MutableMap<String, Double>, name: List<Piece>, v: TValue) {
        rows.add(AnswerRow(name, listOf(Piece.Plain(v.text())), false))
        // Sub pieces are prefixed with "_", so a label made of the plain letter m and a subscript
        // side name is stored under "m_" plus that name, holding the approximate Double.
        values[name.joinToString("") { if (it is Piece.Sub) "_${it.text}" else it.text }] = v.approx
    }
}
