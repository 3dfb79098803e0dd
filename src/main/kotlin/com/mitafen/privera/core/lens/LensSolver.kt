/*
 * Turns the text of a thin-lens problem into a worked solution and a drawing. It reads either a
 * focal length in centimetres or an optical power in diopters, plus the object distance and an
 * optional object height, and does the sums in exact fractions. It then finds the image distance,
 * the magnification and the image type. Builder collects formula lines and step captions in the
 * order they are shown, and each line is tagged with the caption that was current when it was
 * added. `scene` and `rays` turn the same numbers into doubles for the picture. Input errors and
 * arithmetic failures come back as `LensResult.Problem`, not as exceptions.
 */
package com.mitafen.privera.core.lens

import com.mitafen.privera.core.circuit.exactText
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.approx
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object LensSolver {

    const val MAX_LENGTH = 9

    private const val FAR = 6.0             // дальше стольких фокусов изображение считается вне сцены

    /**
     * Builder throws InputError with a user message and the number of the faulty field. An
     * ArithmeticException raised anywhere in the fraction arithmetic becomes a general message
     * with no field.
     */
    fun solve(input: LensInput): LensResult = try {
        Builder(input).run()
    } catch (e: InputError) {
        LensResult.Problem(e.message ?: "", e.field)
    } catch (e: ArithmeticException) {
        LensResult.Problem("Слишком громоздкие числа для точного расчёта")
    }

    /** Понимает десятичную дробь, в том числе с запятой вместо точки. */
    internal fun parse(text: String): Fraction? {
        // Replacing the comma lets "2,5" parse the same as "2.5".
        val t = text.trim().replace(',', '.')
        // matchEntire requires the whole string to be 1–5 integer digits with an optional 1–3
        // decimal digits. Signs, a leading dot, exponents and spaces inside the number all return
        // null.
        val m = Regex("""(\d{1,5})(?:\.(\d{1,3}))?""").matchEntire(t) ?: return null
        // scale is 10 to the power of the number of decimal digits. For "12.5" the digits "125"
        // are taken over 10, which gives 12.5.
        var scale = 1L
        repeat(m.groupValues[2].length) { scale *= 10 }
        val value = Fraction.of(
            (m.groupValues[1] + m.groupValues[2]).toLong(),
            scale,
        )
        // Zero and anything above 10 000 are rejected, while 10 000 itself passes. Five-digit
        // values up to 99999 get past the regex and are stopped here.
        return if (value.isZero || value > LIMIT) null else value
    }

    private val LIMIT = Fraction.of(10_000)

    /**
     * field marks the input at fault: 1 is focus or power, 2 is distance, 3 is height, and 0 means
     * a blank field.
     */
    private class InputError(message: String, val field: Int) : Exception(message)

    private fun number(text: String, empty: String, wrong: String, field: Int): Fraction {
        // A blank input always reports field 0, whatever field was passed in.
        if (text.isBlank()) throw InputError(empty, 0)
        // Знак тут не нужен: вид линзы выбирается переключателем выше.
        if (text.trim().startsWith("-") || text.trim().startsWith("−")) {
            throw InputError("Знак не нужен: вид линзы выбирается переключателем выше", field)
        }
        return parse(text) ?: throw InputError(wrong, field)
    }

    // ---------- представление чисел ----------------------------------------

    private fun show(x: Fraction): String = exactText(x) ?: ("≈ " + approx(x.toDouble(), 2))

    /**
     * Supplies its own "=" or "≈", so callers write "F ${eq(x)}" and get either "F = 10" or "F ≈
     * 3.33".
     */
    private fun eq(x: Fraction): String = exactText(x)?.let { "= $it" } ?: ("≈ " + approx(x.toDouble(), 2))

    /**
     * Phrased for "… in X cm from the lens", with an approximate fallback.
     */
    private fun at(x: Fraction): String = exactText(x)?.let { "в $it" }
        ?: ("примерно в " + approx(x.toDouble(), 2))

    /** Число для подстановки в формулу; неточное берётся в скобки. */
    private fun term(x: Fraction): String = exactText(x) ?: "(${x.text()})"

    /**
     * The minus goes outside the fraction, so −5 is shown as "−1/5", not "1/−5".
     */
    private fun inverse(x: Fraction): String =
        if (x.negative) "−1/" + term(-x) else "1/" + term(x)

    /**
     * Falls back to the fraction's own text when no exact decimal form exists.
     */
    private fun signedText(x: Fraction): String = exactText(x) ?: x.text()

    // ---------- ход решения ------------------------------------------------

    private class Builder(val input: LensInput) {
        val lines = mutableListOf<FormulaLine>()
        val captions = mutableListOf<String>()

        // Equals the number of captions added so far. It is the 1-based number of the current
        // caption, or 0 before the first one.
        val step: Int get() = captions.size

        fun step(caption: String) {
            captions.add(caption)
        }

        fun line(text: String) {
            // Each line gets the step current at call time, so step() must be called before the
            // lines that belong to it.
            lines.add(FormulaLine(listOf(Piece.Plain(text)), step))
        }

        fun run(): LensResult {
            val converging = input.kind == LensKind.CONVERGING
            val byPower = input.mode == FocusMode.POWER
            // given is in diopters in power mode and in centimetres otherwise. Both are unsigned,
            // because the lens kind supplies the sign.
            val given = if (byPower) {
                number(
                    input.focus,
                    "Впишите оптическую силу линзы",
                    "Оптическая сила — положительное число до 10 000, например 5 или 2,5",
                    field = 1,
                )
            } else {
                number(
                    input.focus,
                    "Впишите фокусное расстояние",
                    "Фокусное расстояние — положительное число до 10 000, например 10 или 12,5",
                    field = 1,
                )
            }
            val d = number(
                input.distance,
                "Впишите расстояние от предмета до линзы",
                "Расстояние — положительное число до 10 000, например 15 или 12,5",
                field = 2,
            )
            // A blank height means "not given", so number's empty-field message is never used for
            // height.
            val height = if (input.height.isBlank()) {
                null
            } else {
                number(
                    input.height, "",
                    "Высота предмета — положительное число, например 4",
                    field = 3,
                )
            }

            val sign = if (converging) Fraction.ONE else -Fraction.ONE
            // Power in diopters becomes a focal length in cm as 100/D. For example, D = 5 gives 20
            // cm and D = 2.5 gives 40 cm.
            val focusAbs = if (byPower) Fraction.of(100) / given else given
            val focus = focusAbs * sign
            // The focal length in metres is needed because D = 1/F holds only with F in metres.
            val meters = focus / Fraction.of(100)

            if (byPower) {
                step("Находим фокусное расстояние")
                // The signed power: a diverging lens with 4 diopters is shown as −4.
                val dpt = given * sign
                if (!converging) {
                    line("У рассеивающей линзы оптическая сила отрицательна: D = ${signedText(dpt)} дптр.")
                }
                line("F = 1/D = ${inverse(dpt)} м ${eq(meters)} м ${eq(focus)} см")
            }

            step("Где стоит предмет")
            if (converging) {
                // Only reached for a converging lens, so focus is positive here and where()
                // compares against F and 2F on the positive axis.
                line("F ${eq(focus)} см, 2F ${eq(focus * Fraction.of(2))} см. Предмет в d = ${show(d)} см — ${where(d, focus)}.")
            } else {
                line("У рассеивающей линзы фокус мнимый: F ${eq(focus)} см. Предмет в d = ${show(d)} см.")
                line("Изображение у неё при любом положении предмета мнимое, прямое и уменьшенное.")
            }

            if (!byPower) {
                // In focal-length mode the power is derived instead. For example, F = 10 cm gives
                // 1/10 m, so D = 10 diopters.
                line("Оптическая сила D = 1/F = ${inverse(meters)} м ${eq(Fraction.ONE / meters)} дптр.")
            }

            // 1/f выходит той же формулой, которой потом считаем расстояние
            // до изображения: одно число кормит и схему, и расчёт.
            val inverseImage = Fraction.ONE / focus - Fraction.ONE / d
            // The value is zero only when 1/F = 1/d, i.e. a converging lens with d = F. With a
            // diverging lens, F < 0 < d, so the difference is never zero.
            val image = if (inverseImage.isZero) null else Fraction.ONE / inverseImage
            // The drawing uses the positive focal length; scene and rays handle the direction from
            // the lens kind.
            val geometry = scene(converging, focusAbs.toDouble(), d.toDouble(), height?.toDouble(), image?.toDouble())

            // step() appends a caption, so the next caption gets number step + 1. The rays are
            // numbered first, first + 1 and first + 2 to match the construction captions added
            // below.
            val first = step + 1
            if (converging) {
                step("Луч, параллельный оси, после линзы проходит через фокус")
                step("Луч через оптический центр не преломляется")
            } else {
                step("Луч, параллельный оси, после линзы идёт так, будто вышел из фокуса")
                step("Луч через оптический центр не преломляется")
            }

            if (image == null) {
                // d = F: после линзы всё идёт параллельно, изображение уходит в бесконечность.
                line("После линзы лучи идут параллельно и не пересекаются — изображения нет.")
            } else if (image.negative && converging) {
                // d < F: изображение мнимое, пересекаются продолжения лучей.
                line("После линзы лучи расходятся, а пересекаются их продолжения — перед линзой.")
            } else if (image.negative) {
                line("После линзы лучи расходятся; их продолжения пересекаются перед линзой, между фокусом и линзой.")
            } else {
                line("Лучи пересеклись за линзой — там изображение верхней точки предмета.")
            }
            // The third construction caption exists only when an image exists. This matches
            // rays(), which adds the converging lens's third ray only for a non-null imageX.
            if (image != null) {
                if (converging) {
                    step("Луч через фокус после линзы идёт параллельно оси")
                } else {
                    step("Луч, направленный в дальний фокус, после линзы идёт параллельно оси")
                }
                line("Третий луч проходит через ту же точку — построение верно.")
            }

            // ---- Собственно расчёт -----------------------------------------
            step("Считаем по формуле тонкой линзы")
            line("1/d + 1/f = 1/F")
            line("1/f = 1/F − 1/d = ${inverse(focus)} − ${inverse(d)} = ${inverseImage.text()}")

            // When d = F the solution ends here. The answer has no distance or magnification, but
            // the two rays are still drawn.
            if (image == null) {
                line("1/f = 0: предмет в фокусе, лучи после линзы идут параллельно. Так работает прожектор.")
                return LensResult.Done(
                    LensLayout(
                        scene = geometry.copy(
                            imageStep = first + 1,
                            rays = rays(geometry, first),
                        ),
                        lines = lines,
                        captions = captions,
                        answer = listOf("Изображения нет", "Лучи после линзы идут параллельно"),
                    ),
                )
            }

            val exact = exactText(image)
            // If 1/f equals ±1/n, then f = ±n, so the intermediate fraction is skipped. Otherwise
            // the fraction is printed, then its exact or approximate value.
            line(
                if (abs(inverseImage.num) == 1L) {
                    "f = ${show(image)} см"
                } else if (exact != null) {
                    "f = ${image.text()} = $exact см"
                } else {
                    "f = ${image.text()} ${show(image)} см"
                }
            )

            // image is never zero at this point, because it is the reciprocal of a non-zero
            // fraction, so "not negative" means f > 0.
            val real = !image.negative
            line(
                if (real) {
                    "f > 0 — изображение действительное, по другую сторону линзы: его можно получить на экране."
                } else {
                    "f < 0 — изображение мнимое, по ту же сторону, что и предмет, ${at(-image)} см от линзы."
                }
            )

            step("Находим увеличение")
            val imageAbs = if (real) image else -image
            // Magnification uses |f|, so Γ is always positive. For example, f = 30 and d = 15 give
            // Γ = 2. Orientation is given in words, not by sign.
            val gamma = imageAbs / d
            line("Γ = |f|/d = ${term(imageAbs)}/${term(d)} = ${gammaText(gamma)}")

            // H is computed only when a height was given. Like Γ, it is a positive size.
            val imageHeight = height?.let { it * gamma }
            if (height != null && imageHeight != null) {
                line("H = Γh = ${term(gamma)} · ${term(height)} ${eq(imageHeight)} см")
            }

            step("Каким получилось изображение")
            // Exactly Γ = 1, which happens at d = 2F for a converging lens, gives "equal to the
            // object".
            val size = when {
                gamma > Fraction.ONE -> "увеличенное"
                gamma < Fraction.ONE -> "уменьшенное"
                else -> "равное предмету"
            }
            val kindText = if (real) "Действительное, перевёрнутое, $size" else "Мнимое, прямое, $size"
            line("$kindText.")

            // Adds a line only when application() names a device. For d = 2F and for diverging
            // lenses nothing is added.
            application(converging, d, focusAbs)?.let(::line)

            // A real image lies across the lens, so the distances add. A virtual image is on the
            // object's side, so the smaller is subtracted from the larger. For example, d = 15 and
            // f = −6 give 15 − 6 = 9.
            val between = when {
                real -> d + image
                d > imageAbs -> d - imageAbs
                else -> imageAbs - d
            }
            val betweenFormula = when {
                real -> "d + f = ${term(d)} + ${term(image)}"
                d > imageAbs -> "d − |f| = ${term(d)} − ${term(imageAbs)}"
                else -> "|f| − d = ${term(imageAbs)} − ${term(d)}"
            }
            line("От предмета до изображения $betweenFormula ${eq(between)} см.")

            // Same scene as the no-image case, but now all three rays are present.
            return LensResult.Done(
                LensLayout(
                    scene = geometry.copy(imageStep = first + 1, rays = rays(geometry, first)),
                    lines = lines,
                    captions = captions,
                    answer = listOf(
                        "f ${eq(image)} см",
                        "Γ = ${gammaText(gamma)}" +
                            (imageHeight?.let { ", H ${eq(it)} см" } ?: ""),
                        kindText,
                        "От предмета до изображения ${show(between)} см",
                    ),
                ),
            )
        }

        // When no exact decimal exists, both the fraction and a two-place approximation are shown.
        fun gammaText(gamma: Fraction): String =
            exactText(gamma) ?: (gamma.text() + " ≈ " + approx(gamma.toDouble(), 2))

        // The order of the checks matters: "beyond 2F" comes before "at 2F", and "beyond F" before
        // "at F". For example, F = 10 and d = 15 give "between F and 2F".
        fun where(d: Fraction, focus: Fraction): String = when {
            d > focus * Fraction.of(2) -> "дальше двойного фокуса, d > 2F"
            d == focus * Fraction.of(2) -> "в двойном фокусе, d = 2F"
            d > focus -> "между F и 2F"
            d == focus -> "в фокусе, d = F"
            else -> "ближе фокуса, d < F"
        }

        /** Прибор, работающий при таком положении предмета перед собирающей линзой. */
        fun application(converging: Boolean, d: Fraction, focus: Fraction): String? {
            // Diverging lenses get no device line.
            if (!converging) return null
            return when {
                d > focus * Fraction.of(2) -> "Так работают фотоаппарат и глаз."
                d == focus * Fraction.of(2) -> null
                d > focus -> "Так работает проектор."
                else -> "Так работает лупа."
            }
        }
    }

    // ---------- сцена ------------------------------------------------------

    /**
     * Координаты в см, линза в нуле, предмет слева. Изображение дальше FAR фокусов
     * помечается как не помещающееся в сцену.
     */
    private fun scene(
        converging: Boolean, focus: Double, d: Double, height: Double?, image: Double?,
    ): LensScene {
        // Without a height, the object is drawn with height 1 so the rays still have a slope.
        val h = height ?: 1.0                                 // без высоты рисуем единичную
        // The left edge always covers the object and both focal points, F and 2F.
        var left = max(d, 2 * focus)    // левая граница сцены
        var right = 2 * focus
        var offScene = false
        // Image height is −h·f/d: negative, i.e. inverted, for a real image and positive for a
        // virtual one. For example, h = 4, f = 30 and d = 15 give −8.
        val imageHeight = image?.let { -h * it / d }
        if (image != null) {
            // A far real image widens the right edge only to 4F. A far virtual image does not
            // widen the left edge at all.
            if (abs(image) > FAR * focus) {
                offScene = true
                if (image > 0) right = max(right, 4 * focus)
            } else if (image > 0) {
                right = max(right, image)
            } else {
                left = max(left, -image)
            }
        }
        // Image height counts only up to 6h when sizing the scene. For example, h = 1 with an
        // image 20 high gives a scene height of 6 × 1.25.
        val tallest = max(h, min(abs(imageHeight ?: 0.0), 6 * h))
        return LensScene(
            kind = if (converging) LensKind.CONVERGING else LensKind.DIVERGING,
            focus = focus,
            objectX = -d,
            objectHeight = h,
            imageX = image,
            imageHeight = imageHeight,
            imageStep = 0,
            rays = emptyList(),
            xMin = -left * 1.2,
            xMax = right * 1.2,
            yMax = tallest * 1.25,
            imageOutside = offScene,
        )
    }

    /** Построение лучей для сцены; номера шагов начинаются с first. */
    private fun rays(scene: LensScene, first: Int): List<Ray> {
        // The object distance is recovered from the scene, because the object sits at x = −d.
        val d = -scene.objectX
        val h = scene.objectHeight
        // The end point lies four scene widths to the right, so the drawn rays cross the right
        // edge.
        val x = 4 * (scene.xMax - scene.xMin)                 // далеко за правый край
        val px = scene.objectX
        val imageX = scene.imageX
        val imageH = scene.imageHeight
        // Drawn virtual-image segments depend on this flag. It is true only when imageX is
        // non-null, which the !! in toImage relies on.
        val virtual = imageX != null && imageX < 0.0

        return if (scene.kind == LensKind.CONVERGING) {
            val f = scene.focus
            val parallel = buildList {
                add(Segment(px, h, 0.0, h))
                // After the lens this line is y = h − (h/f)·x, which crosses the axis at x = f.
                add(Segment(0.0, h, x, h - h / f * x))
                addAll(toImage(virtual, imageH, imageX, 0.0, h))
            }
            val center = buildList {
                add(Segment(px, h, 0.0, 0.0))
                // A ray through the centre keeps the slope −h/d it had before the lens.
                add(Segment(0.0, 0.0, x, -h / d * x))
                addAll(toImage(virtual, imageH, imageX, px, h))
            }
            buildList {
                add(Ray(parallel, first))
                add(Ray(center, first + 1))
                if (imageX != null) {
                    // Третий луч идёт через передний фокус и после линзы параллелен оси.
                    val y3 = h * f / (f - d)
                    val throughSecond = buildList {
                        // For d < F the object lies between the focus and the lens. The ray then
                        // starts at the focus, and the dashed part shows its path before it
                        // reaches the object.
                        if (d < f) add(Segment(-f, 0.0, px, h, true))
                        add(Segment(px, h, 0.0, y3))
                        add(Segment(0.0, y3, x, y3))
                        addAll(toImage(virtual, imageH, imageX, 0.0, y3))
                    }
                    add(Ray(throughSecond, first + 2))
                }
            }
        } else {
            val f = scene.focus
            val parallel = buildList {
                add(Segment(px, h, 0.0, h))
                // The refracted ray rises as y = h + (h/F)·x, moving away from the axis.
                add(Segment(0.0, h, x, h + h / f * x))
                // Продолжение назад проходит через левый фокус (−F, 0).
                add(Segment(-f, 0.0, 0.0, h, true))
            }
            val center = buildList {
                add(Segment(px, h, 0.0, 0.0))
                add(Segment(0.0, 0.0, x, -h / d * x))
            }
            val third = buildList {
                // Луч, направленный в дальний фокус, после линзы идёт параллельно оси;
                // пунктир показывает, куда он был нацелен.
                val y3 = h * f / (f + d)
                add(Segment(px, h, 0.0, y3))
                add(Segment(0.0, y3, f, 0.0, true))
                add(Segment(0.0, y3, x, y3))
                addAll(toImage(virtual, imageH, imageX, 0.0, y3))
            }
            // A diverging lens always has an image, so it always gets all three rays.
            listOf(Ray(parallel, first), Ray(center, first + 1), Ray(third, first + 2))
        }
    }

    /** Пунктирный отрезок до мнимого изображения; для действительного ничего не добавляет. */
    private fun toImage(
        virtual: Boolean, imageH: Double?, imageX: Double?, fromX: Double, fromY: Double,
    ): List<Segment> =
        if (virtual && imageH != null) listOf(Segment(fromX, fromY, imageX!!, imageH, true)) else emptyList()
}
