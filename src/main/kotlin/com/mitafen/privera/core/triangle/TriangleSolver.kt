/*
 * Solves a triangle from exactly three of six text fields: three sides, then three angles, where
 * angle k lies opposite side k. Which fields are filled picks one of SSS, SAS, ASA or SSA. The
 * parsed values go into one mutable Known record. Each solver fills in the missing sides and
 * angles there while writing explained steps into a Builder. done then turns the finished record
 * and the TriangleProperties output into a TriangleLayout. Bad data gives either a Problem message
 * or a Done with an empty answer, and SSA may give two layouts by copying the Builder and Known
 * for each candidate angle.
 */
package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.steps.Piece

/**
 * Решает произвольный треугольник по трём элементам: SSS, SAS, ASA и SSA —
 * с шагами по теоремам синусов и косинусов.
 */
object TriangleSolver {

    /**
     * Any ArithmeticException or IllegalArgumentException raised while parsing or computing
     * reaches the caller as the TOO_BIG Problem instead of as an exception.
     */
    fun solve(fields: List<String>): TriangleResult = try {
        solveChecked(fields)
    } catch (e: ArithmeticException) {
        TriangleResult.Problem(TOO_BIG)
    } catch (e: IllegalArgumentException) {
        TriangleResult.Problem(TOO_BIG)
    }

    private fun solveChecked(fields: List<String>): TriangleResult {
        // Indices 0–2 are sides and 3–5 are angles; a field counts as filled only when it is not
        // blank, so whitespace-only input is treated as empty.
        val filled = fields.indices.filter { fields[it].isNotBlank() }
        // Exactly three filled fields are required, and this is checked before any parsing, so a
        // bad value in a fourth field is never reported.
        if (filled.size < 3) return TriangleResult.Problem(FEW)
        if (filled.size > 3) return TriangleResult.Problem(MANY)

        // Known receives the filled index set; done and none later read t.given with the same 0–5
        // numbering to flag given rows and build the figure.
        val t = Known(filled.toSet())
        for (i in filled) {
            // A side keeps both its parsed value and its original text, so the answer can echo the
            // user's own form; an angle is stored at position i − 3. The first Bad parse returns
            // at once, labelled with the field name taken from SIDES followed by ANGLES.
            when (val p = if (i < 3) TriangleInput.side(fields[i]) else TriangleInput.angle(fields[i])) {
                is Parsed.Side -> { t.side[i] = p.value; t.raw[i] = p.text }
                is Parsed.Angle -> t.angle[i - 3] = TAngle.ofDegrees(p.degrees)
                is Parsed.Bad -> return TriangleResult.Problem("${(SIDES + ANGLES)[i]}: ${p.message}")
            }
        }
        // With three filled fields, the side count fixes the angle count: 3 sides mean 0 angles, 2
        // mean 1, 1 means 2, and 0 mean 3.
        val sides = filled.filter { it < 3 }
        val angles = filled.filter { it >= 3 }.map { it - 3 }
        return when (sides.size) {
            3 -> solveSSS(t)
            2 -> {
                // If the single angle has the missing side's index, it lies between the two known
                // sides (SAS); otherwise it faces a known side (SSA). Example: sides a, b with
                // angle C give missing = 2 = angle, so SAS; sides a, b with angle A give SSA with
                // v = 0.
                val missing = (0..2).first { it !in sides }
                val angle = angles.single()
                if (angle == missing) solveSAS(t, missing) else solveSSA(t, angle)
            }
            1 -> solveASA(t, sides.single())
            else -> TriangleResult.Problem(THREE_ANGLES)
        }
    }

    /** SSS: три стороны — проверяем существование, даём углы по косинусам. */
    private fun solveSSS(t: Known): TriangleResult {
        // maxBy compares approximate values; on a tie the first index wins.
        val a = (0..2).maxBy { t.side(it).approx }   // самая большая сторона
        val (p, q) = others(a)
        // Only the largest side can break the triangle inequality, so one check is enough; it uses
        // an exact sign, so the degenerate case 2, 3, 5 is rejected too. Example 2, 3, 6: 2 + 3 −
        // 6 = −1, giving a Problem.
        if ((t.side(p) + t.side(q) - t.side(a)).signum() <= 0) {
            return TriangleResult.Problem(
                "Такого треугольника нет: ${t.sub(a)} ≥ ${t.sub(p)} + ${t.sub(q)}",
            )
        }
        val b = Builder()
        var s = b.step(
            "Проверим неравенство треугольника: наибольшая сторона меньше " +
                "суммы двух других.",
        )
        b.line(
            "${t.sub(a)} < ${t.sub(p)} + ${t.sub(q)}",
            s,
        )
        s = b.step("Угол против наибольшей стороны найдём по теореме косинусов.")
        // cosineAngle stores each angle in t; thirdAngle for q then reads the two angles already
        // set.
        cosineAngle(b, t, a, s)
        s = b.step(
            "Второй угол — тоже по теореме косинусов: по синусу пришлось бы " +
                "выбирать между острым и тупым углом.",
        )
        cosineAngle(b, t, p, s)
        thirdAngle(b, t, q)
        return done(b, t)
    }

    /** SAS: две стороны и угол между ними — косинусом считаем третью сторону. */
    private fun solveSAS(t: Known, m: Int): TriangleResult {
        val (p, q) = others(m)
        val b = Builder()
        var s = b.step("Третью сторону найдём по теореме косинусов.")
        // With p = 3, q = 4 and a 90° angle (cos = 0), the square is 9 + 16 − 0 = 25, so the new
        // side is 5.
        val square = t.side(p) * t.side(p) + t.side(q) * t.side(q) -
            TValue.of(2) * t.side(p) * t.side(q) * t.angle(m).cos
        b.line(
            "${SIDES[m]}² = ${SIDES[p]}² + ${SIDES[q]}² − 2${SIDES[p]}${SIDES[q]} " +
                "· cos ${ANGLES[m]} = ${t.square(p)} + ${t.square(q)} − " +
                "2 · ${t.factor(p)} · ${t.factor(q)} · " +
                "${ratio(t.angle(m).cos)}" + eq(square),
            s,
        )
        // The new side must be stored before cosineAngle, which reads all three sides.
        t.side[m] = square.sqrt()
        b.line(SIDES[m] + eq(t.side(m)), s)

        // When the two given sides are equal, p is chosen.
        val smallest = if (t.side(q).approx < t.side(p).approx) q else p
        s = b.step(
            "Угол против меньшей из данных сторон — по теореме косинусов: он " +
                "острый, и выбирать между острым и тупым углом не придётся.",
        )
        cosineAngle(b, t, smallest, s)
        // The remaining angle faces the other given side and is found by subtraction.
        val third = others(m).toList().first { it != smallest }
        thirdAngle(b, t, third)
        return done(b, t)
    }

    /** ASA: сторона и два угла — третий угол, две другие стороны по теореме синусов. */
    private fun solveASA(t: Known, s: Int): TriangleResult {
        val unknown = (0..2).first { t.angle[it] == null }
        val (p, q) = others(unknown)
        // The two given angles must sum to strictly less than 180°; the exact check rejects 90° +
        // 90° as well.
        if ((t.angle(p).degrees + t.angle(q).degrees - TValue.of(180)).signum() >= 0) {
            return TriangleResult.Problem(SUM)
        }
        val b = Builder()
        // The third angle must be in t before sineSide, which reads the sines of both the target
        // angle and the given side's angle.
        thirdAngle(b, t, unknown)
        val step = b.step(
            "Стороны найдём по теореме синусов: " +
                "a / sin A = b / sin B = c / sin C.",
        )
        // Both unknown sides come from the single given side s, and all their lines go under one
        // step.
        for (k in others(s).toList()) sineSide(b, t, k, s, step)
        return done(b, t)
    }

    /** SSA: две стороны и угол не между ними. Возможны два треугольника, один, ни одного. */
    private fun solveSSA(t: Known, v: Int): TriangleResult {
        // v is the given angle, which faces a given side; first is the other given side, whose
        // opposite angle is sought.
        val first = (0..2).first { it != v && t.side[it] != null }   // вторая данная сторона
        val b = Builder()
        var step = b.step(
            "Угол против второй данной стороны найдём по теореме синусов.",
        )
        // Example: a = 5, A = 30° and b = 8 give sin B = 8 · 0.5 / 5 = 0.8.
        val sin = t.side(first) * t.angle(v).sin / t.side(v)
        b.line(
            "sin ${ANGLES[first]} = ${SIDES[first]} · sin ${ANGLES[v]} / " +
                "${SIDES[v]} = ${t.factor(first)} · ${ratio(t.angle(v).sin)} / " +
                "${t.factor(v)}" + eqRatio(sin),
            step,
        )
        // A sine above 1 means no triangle: a = 2, A = 30° and b = 8 give 8 · 0.5 / 2 = 2.
        if ((sin - TValue.of(1)).signum() > 0) {
            return none(b, t, "${ratioValue(sin)} > 1", NONE)
        }
        val right = (sin - TValue.of(1)).signum() == 0
        // A sine of exactly 1 gives one 90° candidate; otherwise the two candidates differ only in
        // the boolean flag, matching the step text's angle and its supplement.
        val candidates = if (right) {
            listOf(TAngle.ofSin(TValue.of(1), false))
        } else {
            listOf(TAngle.ofSin(sin, false), TAngle.ofSin(sin, true))
        }
        step = b.step(
            if (right) {
                "sin ${ANGLES[first]} = 1, значит, ${ANGLES[first]} = 90°."
            } else {
                "По синусу угол находится двузначно: ${ANGLES[first]} или " +
                    "180° − ${ANGLES[first]}."
            },
        )
        b.line(candidates.joinToString(" или ") { angleLine(first, it) }, step)
        // A candidate is kept only if it plus the given angle stays strictly under 180°. The
        // filter also writes a verdict line for every candidate into the shared builder before any
        // copy is made, so every variant shows both checks. For sin = 0.8, both ≈53.13° and
        // ≈126.87° fit with 30°, giving two triangles.
        val valid = candidates.filter { angle ->
            val total = t.angle(v).degrees + angle.degrees
            val fits = (total - TValue.of(180)).signum() < 0
            b.line(
                "${t.degrees(v)} + ${degrees(angle)} " +
                    if (fits) "< 180° — подходит" else "≥ 180° — не подходит",
                step,
            )
            fits
        }
        if (valid.isEmpty()) {
            return none(b, t, "Ни один угол не подходит", NONE_SUM)
        }
        // Каждый подходящий угол даёт свой вариант треугольника.
        val missing = (0..2).first { t.side[it] == null }
        // Each valid angle gets its own copies of the builder and Known, so later steps and values
        // differ per variant while the earlier lines are shared.
        val variants = valid.mapIndexed { n, angle ->
            val vb = b.copy()
            val vt = t.copy()
            vt.angle[first] = angle
            // Labels appear only when two variants survive.
            val label = if (valid.size > 1) "Треугольник ${n + 1}: " else ""
            thirdAngle(vb, vt, missing, label)
            // The missing side is derived from the given side v and its angle.
            sineSide(
                vb,
                vt,
                missing,
                v,
                vb.step(label + "третью сторону найдём по теореме синусов."),
            )
            done(vb, vt)
        }
        // Each done call wraps one layout; the cast unwraps them into a single Done, with the TWO
        // note only when there are two variants.
        return TriangleResult.Done(
            variants.map { (it as TriangleResult.Done).variants.single() },
            if (variants.size > 1) TWO else null,
        )
    }

    /**
     * The reason line goes under a new step captioned with note. The result is a Done, not a
     * Problem, with an empty answer, no cevians or values and a figure without side lengths, so
     * the steps leading to the contradiction stay visible.
     */
    private fun none(b: Builder, t: Known, line: String, note: String): TriangleResult {
        b.line(line, b.step(note))
        return TriangleResult.Done(
            listOf(
                layout(b, emptyList(), TriangleFigure(emptyList(), t.given), emptyMap(), emptyMap()),
            ),
            null,
        )
    }

    /** Угол [v] по теореме косинусов: cos v = (p² + q² − v²) / (2pq). */
    private fun cosineAngle(b: Builder, t: Known, v: Int, step: Int) {
        val (p, q) = others(v)
        // Example: sides 3, 4, 5 with v facing 5 give (9 + 16 − 25) / (2 · 3 · 4) = 0, which is
        // 90°.
        val cos = (t.side(p) * t.side(p) + t.side(q) * t.side(q) - t.side(v) * t.side(v)) /
            (TValue.of(2) * t.side(p) * t.side(q))
        b.line(
            "cos ${ANGLES[v]} = (${SIDES[p]}² + ${SIDES[q]}² − ${SIDES[v]}²) / " +
                "(2${SIDES[p]}${SIDES[q]}) = (${t.square(p)} + ${t.square(q)} − " +
                "${t.square(v)}) / (2 · ${t.factor(p)} · ${t.factor(q)})" +
                eqRatio(cos),
            step,
        )
        // This mutates the shared record; later calls read this angle.
        t.angle[v] = TAngle.ofCos(cos)
        b.line(angleLine(v, t.angle(v)), step)
    }

    /** Третий угол треугольника — дополнение суммы двух данных до 180°. */
    private fun thirdAngle(b: Builder, t: Known, k: Int, prefix: String = "") {
        val (i, j) = others(k)
        val s = b.step(
            prefix + (if (prefix.isEmpty()) "Третий угол" else "третий угол") +
                " — дополнение до 180°: сумма углов треугольника 180°.",
        )
        // TAngle.third needs both other angles already set in t.
        t.angle[k] = TAngle.third(t.angle(i), t.angle(j))
        val value = t.angle(k)
        // Exact degrees are joined with " = "; otherwise only a space goes before value.text().
        val result = if (value.degrees.isExact) " = ${value.text()}" else " ${value.text()}"
        b.line(
            "${ANGLES[k]} = 180° − ${ANGLES[i]} − ${ANGLES[j]} = " +
                "180° − ${t.degrees(i)} − ${t.degrees(j)}$result",
            s,
        )
    }

    /** Сторона [x] по теореме синусов через известную сторону [k]. */
    private fun sineSide(b: Builder, t: Known, x: Int, k: Int, step: Int) {
        // This needs side k and angles x and k in t, and it overwrites side x.
        t.side[x] = t.side(k) * t.angle(x).sin / t.angle(k).sin
        b.line(
            "${SIDES[x]} = ${SIDES[k]} · sin ${ANGLES[x]} / sin ${ANGLES[k]} = " +
                "${t.factor(k)} · ${ratio(t.angle(x).sin)} / ${ratio(t.angle(k).sin)}" +
                eq(t.side(x)),
            step,
        )
    }

    private fun done(b: Builder, t: Known): TriangleResult {
        val rows = (0..2).map {
            // Given sides show the raw text as typed; computed sides show formatted values.
            AnswerRow(
                listOf(Piece.Plain(SIDES[it])),
                listOf(Piece.Plain(t.raw[it] ?: t.side(it).text())),
                it in t.given,
            )
        } + (0..2).map {
            // An angle row is flagged as given by its field index 3 + it.
            AnswerRow(
                listOf(Piece.Plain(ANGLES[it])),
                listOf(Piece.Plain(t.angle(it).text())),
                3 + it in t.given,
            )
        }
        // Values are keyed by the side and angle names as approximate doubles; in the merge below,
        // a key also present in props.values takes that value.
        val values = (0..2).associate { SIDES[it] to t.side(it).approx } +
            (0..2).associate { ANGLES[it] to t.angle(it).degrees.approx }
        // TriangleProperties.append gets the builder and the finished record before layout, so the
        // steps it adds appear in this layout.
        val props = TriangleProperties.append(b, t)
        val figure = TriangleFigure(
            (0..2).map { t.side(it).approx },
            t.given,
        )
        return TriangleResult.Done(
            listOf(
                layout(
                    b,
                    rows + props.rows,
                    figure,
                    props.cevians,
                    values + props.values,
                ),
            ),
            null,
        )
    }

    /**
     * The lines and captions are taken from the builder as they stand at this call.
     */
    private fun layout(
        b: Builder,
        answer: List<AnswerRow>,
        figure: TriangleFigure,
        cevians: Map<Int, Cevian>,
        values: Map<String, Double>,
    ) = TriangleLayout(
        b.lines.toList(),
        b.captions.toList(),
        answer,
        figure,
        cevians,
        values,
    )

    // --- тексты ---

    private const val FEW: String =
        "Заполните три поля: хотя бы одну сторону"

    private const val MANY: String =
        "Заполнено больше трёх: оставьте три"

    private const val THREE_ANGLES: String =
        "По трём углам треугольник не определён — нужна хотя бы одна сторона"

    private const val SUM: String =
        "Такого треугольника нет: сумма углов уже 180° или больше"

    private const val NONE: String =
        "Треугольника нет: синус не бывает больше 1"

    private const val NONE_SUM: String =
        "Треугольника нет: с данным углом сумма двух углов уже 180° или больше"

    /**
     * Used for every ArithmeticException or IllegalArgumentException caught in solve.
     */
    private const val TOO_BIG: String =
        "Слишком большие числа — возьмите данные поменьше"

    /**
     * Set only when SSA yields two valid variants.
     */
    private const val TWO: String =
        "Условию подходят два треугольника"
}
