/*
 * Solves information-volume problems in which the volume equals a product of factors (text, image,
 * sound or data transfer), with exactly one field left blank. solve sends passwords to
 * PasswordSolver; every other mode goes to product, which parses each field into a Factor,
 * converts kHz, Kbit/s and minutes into formula units, may derive the bit depth from N, and counts
 * the blanks. A blank volume goes to forward, which multiplies the factors; otherwise backward
 * divides the volume in bits by the other factors. Both write steps into one shared Writer and
 * show integer data as powers of two through Two. Input errors are thrown as Reject and returned
 * by solve as a Problem.
 */
package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.stats.approx
import com.mitafen.privera.core.stats.dec
import com.mitafen.privera.core.stats.plural
import com.mitafen.privera.core.stats.show
import kotlin.jvm.internal.Ref

/**
 * Returns the Russian form of "бит" that agrees with n, using plural.
 */
fun unitBits(n: Long): String = plural(n, "бит", "бита", "бит")

/** Объём информации: текст (`I = K · i`), изображение, звук и передача данных.

 Пустым остаётся ровно одно поле — сомножитель или сам объём, его и находим. Целые сомножители
 раскладываем на степени двойки. Пароли решает [PasswordSolver]. */
object InfoVolumeSolver {
    // Спецификация поля: обозначение, единица, подпись, нужно ли ему целое значение.
    private class Spec(
        val field: InfoField,
        val symbol: String,
        val unit: String,
        val label: String,
        val whole: Boolean,
        val noun: String, // подлежащее в шаге «Округляем вниз»
    )

    // A field with whole = true must hold an integer and is rounded down when backward finds it;
    // noun is only used in that rounding step, so the fractional fields leave it empty.
    private val COUNT = Spec(InfoField.COUNT, "K", "", "Символов", true, "Символов")
    private val WIDTH = Spec(InfoField.WIDTH, "x", "пикс.", "Ширина", true, "Пикселей")
    private val HEIGHT = Spec(InfoField.HEIGHT, "y", "пикс.", "Высота", true, "Пикселей")
    private val RATE = Spec(InfoField.RATE, "D", "Гц", "Частота", false, "")
    private val TIME = Spec(InfoField.TIME, "t", "с", "Время", false, "")
    private val CHANNELS = Spec(InfoField.CHANNELS, "k", "", "Каналов", true, "Каналов")
    private val SPEED = Spec(InfoField.SPEED, "v", "бит/с", "Скорость", false, "")

    // There is no BIT entry in these maps: forward only looks them up when the unit is not BIT,
    // and with BIT getValue would throw.
    private val UNIT_PLURAL =
        mapOf(
            InfoUnit.BYTE to "байты",
            InfoUnit.KB to "Кбайты",
            InfoUnit.MB to "Мбайты",
            InfoUnit.GB to "Гбайты",
        )
    private val UNIT_IN =
        mapOf(
            InfoUnit.BYTE to "байте",
            InfoUnit.KB to "Кбайте",
            InfoUnit.MB to "Мбайте",
            InfoUnit.GB to "Гбайте",
        )

    // A Reject thrown anywhere below returns its prepared Problem; any ArithmeticException is
    // reported as numbers too large to count exactly.
    fun solve(
        mode: InfoMode,
        input: InfoInput,
    ): InfoResult =
        try {
            if (mode == InfoMode.PASSWORDS) PasswordSolver.solve(input) else product(mode, input)
        } catch (r: Reject) {
            r.problem
        } catch (_: ArithmeticException) {
            InfoResult.Problem("Числа слишком большие для точного счёта — проверьте ввод.")
        }

    /** Глубина кодирования/цвета/вес символа — свой термин и смысл на каждый тип. */
    private fun depth(mode: InfoMode): Spec =
        when (mode) {
            // Every mode gets the same field and symbol i but its own label and rounding noun; the
            // else branch serves SOUND, the only other mode that calls productWeight.
            InfoMode.TEXT -> Spec(InfoField.DEPTH, "i", "бит", "Вес символа", true, "Бит на символ")
            InfoMode.IMAGE -> Spec(InfoField.DEPTH, "i", "бит", "Глубина цвета", true, "Бит на пиксель")
            else ->
                Spec(
                    InfoField.DEPTH,
                    "i",
                    "бит",
                    "Глубина кодирования",
                    true,
                    "Бит на отсчёт",
                )
        }

    // The else branch is the transfer formula v · t; passwords never get this far.
    private fun formula(mode: InfoMode): String =
        when (mode) {
            InfoMode.TEXT -> "I = K · i"
            InfoMode.IMAGE -> "I = x · y · i"
            InfoMode.SOUND -> "I = D · i · t · k"
            else -> "I = v · t"
        }

    // ── произведение ───────────────────────────────────────────────────────

    /** Сомножитель формулы: значение (null — неизвестен) и как его показать в подстановке. */
    private class Factor(
        val spec: Spec,
        val base: Fraction?,
        val shown: String,
    )

    // Builds the factors in the same order as the letters of formula(mode), so the substitution
    // line reads in the same order as the formula.
    private fun product(
        mode: InfoMode,
        input: InfoInput,
    ): InfoResult {
        val w = Writer()
        /**
         * Unit conversions are collected here and only written after the blank count is checked,
         * so that they form one step ahead of all others.
         */
        val conversions = mutableListOf<String>()
        /**
         * A mutable holder that productWeight fills only when it derives i from N; product writes
         * that step after the conversions.
         */
        val weightStep = Ref.ObjectRef<Pair<String, List<String>>>()
        val factors =
            when (mode) {
                InfoMode.TEXT -> listOf(productPlain(COUNT, input.count), productWeight(mode, input, weightStep))
                InfoMode.IMAGE ->
                    listOf(
                        productPlain(WIDTH, input.width),
                        productPlain(HEIGHT, input.height),
                        productWeight(mode, input, weightStep),
                    )
                // Example: 44.1 kHz becomes 44100 Hz, and the conversion is recorded as its own
                // line.
                InfoMode.SOUND -> {
                    // Частоту вводят в кГц, в формулу идут герцы
                    val d =
                        Expressions.parse(input.rate, InfoField.RATE)?.let {
                            val hz = it.value * Fraction.of(1000)
                            conversions.add("D = ${it.shown} кГц = ${number(hz)} Гц")
                            Factor(RATE, hz, number(hz))
                        } ?: Factor(RATE, null, "")
                    listOf(
                        d,
                        productWeight(mode, input, weightStep),
                        time(input, conversions),
                        productPlain(CHANNELS, input.channels),
                    )
                }
                else -> {
                    val v =
                        Expressions.parse(input.speed, InfoField.SPEED)?.let {
                            // Kbit/s values are multiplied by 2^10. Example: 2 Kbit/s becomes 2048
                            // bit/s.
                            if (input.speedUnit == SpeedUnit.BITS) {
                                Factor(SPEED, it.value, it.shown)
                            } else {
                                val bits = it.value * Fraction.of(pow2(10))
                                conversions.add(
                                    "v = ${it.shown} Кбит/с = ${paren(it.shown)} · 2^{10} = ${number(bits)} бит/с",
                                )
                                Factor(SPEED, bits, number(bits))
                            }
                        } ?: Factor(SPEED, null, "")
                    listOf(v, time(input, conversions))
                }
            }
        val volume = Expressions.parse(input.volume, InfoField.VOLUME)
        val unit = input.volumeUnit
        /**
         * Counts blank factors plus a blank volume. Example: text with K and i filled and the
         * volume empty gives 1, so forward runs.
         */
        val unknown = factors.count { it.base == null } + (if (volume == null) 1 else 0)
        if (unknown == 0) {
            // With nothing blank there is nothing to find; the true flag marks the result as
            // incomplete input, not as a wrong value.
            throw Reject("Одно поле оставьте пустым — его инструмент и найдёт.", null, true)
        }
        if (unknown > 1) {
            throw Reject("Заполните все поля, кроме искомого: пустых сейчас $unknown.", null, true)
        }
        /**
         * Conversions come first, then the depth derived from N, then the step of forward or
         * backward.
         */
        if (conversions.isNotEmpty()) w.step("Переводим в единицы формулы", *conversions.toTypedArray())
        weightStep.element?.let { (caption, lines) -> w.step(caption, *lines.toTypedArray()) }
        return if (volume == null) {
            forward(mode, w, factors, unit)
        } else {
            // Exactly one field is blank and it is not the volume here, so first always finds the
            // unknown factor.
            backward(mode, w, factors, factors.first { it.base == null }, volume, input)
        }
    }

    // Глубина: дана сама или выводится из мощности алфавита / числа цветов.
    private fun productWeight(
        mode: InfoMode,
        input: InfoInput,
        weightStep: Ref.ObjectRef<Pair<String, List<String>>>,
    ): Factor {
        // i must be an integer of at most 62, so that 2^i fits in a Long for the checks below.
        val spec = depth(mode)
        val bits = Expressions.parse(input.depth, InfoField.DEPTH)
        if (bits != null && !bits.value.isInteger) {
            throw Reject("Бит — целое число.", InfoField.DEPTH)
        }
        if (bits != null && bits.value.num > 62) {
            throw Reject("Не больше 62 бит.", InfoField.DEPTH)
        }
        // Для звука мощности нет — только глубина кодирования.
        val power = if (mode == InfoMode.SOUND) null else Expressions.parse(input.power, InfoField.POWER)
        val what = if (mode == InfoMode.TEXT) "символов" else "цветов"
        // N must be an integer of at least 2.
        if (power != null) {
            if (!power.value.isInteger) throw Reject("Мощность — целое число.", InfoField.POWER)
            if (power.value.num < 2L) {
                throw Reject("Мощность — не меньше 2: одному знаку код не нужен.", InfoField.POWER)
            }
        }
        // When both are given, N is only checked against 2^i. Example: i = 5 and N = 40 is
        // rejected since 32 < 40; i = 6 is accepted and the bits are used.
        if (bits != null && power != null) {
            if (pow2(bits.value.num.toInt()) < power.value.num) {
                throw Reject(
                    "${whole(power.value.num)} $what в ${bits.value.num} бит не поместятся: " +
                        "2^${bits.value.num} = ${whole(pow2(bits.value.num.toInt()))}. Оставьте одно из двух полей.",
                    InfoField.POWER,
                )
            }
            return Factor(spec, bits.value, bits.shown) // дано и то и другое — считаем по битам
        }
        if (bits != null) return Factor(spec, bits.value, bits.shown)
        // Neither field is given, so the depth is the unknown.
        if (power == null) return Factor(spec, null, "")
        val n = power.value.num
        val i = bitsFor(n)
        val per = if (mode == InfoMode.TEXT) "на символ" else "на пиксель"
        val lines = mutableListOf<String>()
        // The N = … line is only written when N was entered as an expression and not as a plain
        // number.
        if (!power.simple) lines.add("N = ${power.shown} = ${whole(n)}")
        lines.add("${bitsLine(n, i)} — $per $i ${unitBits(i.toLong())}")
        val head = if (mode == InfoMode.TEXT) "Вес символа по мощности алфавита" else "Глубина цвета по числу цветов"
        // Stored rather than written at once, because product may still reject the input for its
        // blank count and must write the conversions first.
        weightStep.element = head to lines.toList()
        return Factor(spec, Fraction.of(i.toLong()), "$i")
    }

    // Время в секундах; минуты переводим.
    private fun time(
        input: InfoInput,
        conversions: MutableList<String>,
    ): Factor {
        // Example: 2.5 min becomes 150 s; a blank time is the unknown.
        val t = Expressions.parse(input.time, InfoField.TIME) ?: return Factor(TIME, null, "")
        if (input.timeUnit == TimeUnit.SECONDS) return Factor(TIME, t.value, t.shown)
        val sec = t.value * Fraction.of(60)
        conversions.add("t = ${t.shown} мин = ${paren(t.shown)} · 60 = ${number(sec)} с")
        return Factor(TIME, sec, number(sec))
    }

    // integer defaults to the spec's whole flag, so counts such as pixels or channels reject
    // fractions.
    private fun productPlain(
        spec: Spec,
        text: String,
        integer: Boolean = spec.whole,
    ): Factor {
        val p = Expressions.parse(text, spec.field) ?: return Factor(spec, null, "")
        if (integer && !p.value.isInteger) throw Reject("${spec.label} — целое число.", spec.field)
        return Factor(spec, p.value, p.shown)
    }

    // Объём = произведение всех сомножителей.
    private fun forward(
        mode: InfoMode,
        w: Writer,
        factors: List<Factor>,
        unit: InfoUnit,
    ): InfoResult {
        // Every base is non-null here, since the volume was the only blank. Example: K = 2048 and
        // i = 8 give 16384 bits, and dividing by 2^13 for Кбайт gives 2.
        val bits = factors.fold(Fraction.ONE) { acc, f -> acc * f.base!! }
        val substituted = factors.joinToString(" · ") { paren(it.shown) }
        val integers = factors.all { it.base!!.isInteger }
        val result = bits / Fraction.of(pow2(unit.exponent))
        // In the example, split writes 2048 = 2^{11} and 8 = 2^{3}, total is 2^{14}, and inUnit is
        // 2^{14} : 2^{13} = 2.
        if (integers) { // целые сомножители раскладываем на степени двойки
            val total = factors.fold(Two.power(0)) { acc, f -> acc * Two.of(f.base!!) }
            val splits = factors.mapNotNull { split(it.shown, it.base!!) }
            if (splits.isEmpty()) {
                w.step(
                    "Подставляем в формулу",
                    formula(mode),
                    "I = $substituted = ${number(bits)} бит",
                )
            } else {
                w.step("Подставляем в формулу", formula(mode), "I = $substituted бит")
                w.step("Раскладываем на степени двойки", *splits.toTypedArray(), "I = ${total.text()} бит")
            }
            // chain drops the repeated 2, so the line reads I = 2^{14} : 2^{13} = 2 Кбайт.
            if (unit != InfoUnit.BIT) {
                val inUnit = total / Two.power(unit.exponent)
                w.step(
                    "Переводим в ${UNIT_PLURAL.getValue(unit)}",
                    "В ${UNIT_IN.getValue(unit)} 2^{${unit.exponent}} бит:",
                    chain("I", listOf("${total.text()} : 2^{${unit.exponent}}", inUnit.text(), number(result)), unit.title),
                )
            } else if (splits.isNotEmpty() && total.text() != number(bits)) {
                // после разложения показываем и само число битов
                w.add("I = ${number(bits)} бит")
            }
        } else {
            w.step("Подставляем в формулу", formula(mode), "I = $substituted = ${number(bits)} бит")
            if (unit != InfoUnit.BIT) {
                w.step(
                    "Переводим в ${UNIT_PLURAL.getValue(unit)}",
                    "В ${UNIT_IN.getValue(unit)} 2^{${unit.exponent}} бит:",
                    "I = ${number(bits)} : 2^{${unit.exponent}} = ${number(result)} ${unit.title}",
                )
            }
        }
        val answer = mutableListOf("Объём: ${counted(result, unit.title)}")
        // A fractional result adds its integer part and its nearest integer.
        if (!result.isInteger) answer.add(rounding(result))
        return w.done(answer)
    }

    // Returns a line only when the value has a factor of 2 and its power form differs from what
    // was typed. Example: 12 gives "12 = 2^{2} · 3"; 5 gives null.
    private fun split(
        shown: String,
        value: Fraction,
    ): String? {
        val two = Two.of(value)
        return if (two.exp >= 1 && two.text() != shown) "$shown = ${two.text()}" else null
    }

    // Сумму берём в скобки, чтобы умножение и деление читались верно.
    private fun paren(text: String): String = if (text.contains('+')) "($text)" else text

    // ── задача — узнать сомножитель ────────────────────────────────────────

    private fun backward(
        mode: InfoMode,
        w: Writer,
        factors: List<Factor>,
        target: Factor,
        volume: Parsed,
        input: InfoInput,
    ): InfoResult {
        // Example: 2 Кбайт with i = 8 gives bits = 2 · 2^13 = 16384 and product = 8, so K = 2048.
        val unit = input.volumeUnit
        val spec = target.spec
        val others = factors.filter { it !== target }
        val bits = volume.value * Fraction.of(pow2(unit.exponent))
        val product = others.fold(Fraction.ONE) { acc, f -> acc * f.base!! }
        val value = bits / product
        val sym = spec.symbol
        // The volume is written in bits as the typed value times 2^{exponent}, unless the unit is
        // already bits.
        val volumeInBits = if (unit == InfoUnit.BIT) volume.shown else "${paren(volume.shown)} · 2^{${unit.exponent}}"
        val denSymbols = others.joinToString(" · ") { it.spec.symbol }
        val denShown = others.joinToString(" · ") { paren(it.shown) }
        // Делитель в скобках, когда в нём больше одного сомножителя
        val solved = mutableListOf(formula(mode), "$sym = I : ${if (others.size > 1) "($denSymbols)" else denSymbols}")
        if (unit != InfoUnit.BIT) solved.add("I = ${volume.shown} ${unit.title} = $volumeInBits бит")
        // The divisor also gets parentheses when it is one factor whose written form contains a
        // space.
        solved.add("$sym = $volumeInBits : ${if (others.size > 1 || denShown.contains(' ')) "($denShown)" else denShown}")
        w.step("Выражаем $sym из формулы", *solved.toTypedArray())

        // The power-of-two form is used only when the volume and all known factors are integers.
        val integers = volume.value.isInteger && others.all { it.base!!.isInteger }
        val splits =
            if (integers) {
                listOfNotNull(split(volume.shown, volume.value)) + others.mapNotNull { split(it.shown, it.base!!) }
            } else {
                emptyList()
            }
        val unitWord = if (spec.unit.isEmpty()) "" else " ${spec.unit}"
        if (splits.isNotEmpty()) {
            // In the example, num is 2^{14}, den is 2^{3} and ratio is 2^{11}; the ratio is only
            // written when its odd part is whole.
            val num = Two.of(volume.value) * Two.power(unit.exponent)
            val den = others.fold(Two.power(0)) { acc, f -> acc * Two.of(f.base!!) }
            val ratio = num / den
            // Скобки вокруг делителя — когда он записан не одним числом
            val denText = den.text().let { if (it.contains(' ')) "($it)" else it }
            val steps =
                listOfNotNull(
                    "${num.text()} : $denText",
                    if (ratio.rest.isInteger) ratio.text() else null,
                    number(value),
                )
            w.step("Раскладываем на степени двойки", *splits.toTypedArray(), chain(sym, steps, spec.unit))
        } else {
            // This is the plain division when no value has a factor of 2 to show.
            w.step("Считаем", "$sym = ${number(bits)} : ${number(product)} = ${number(value)}$unitWord")
        }

        var found = value
        // Example: 1 Кбайт with i = 3 gives 8192 / 3 ≈ 2730.67, so K = 2730. A result below 1 is
        // rejected, because not even one whole unit fits in the volume.
        if (spec.whole && !value.isInteger) { // целое значение: объёма хватает только на целую часть
            val down = floorOf(value)
            if (down < 1L) {
                throw Reject(
                    "Получилось $sym = ${show(value)} — меньше единицы: при таких данных " +
                        "объём не набирается. Проверьте числа.",
                    InfoField.VOLUME,
                )
            }
            // Shows that one more unit would exceed the volume: 2731 · 3 / 2^13 = 8193/8192 Кбайт.
            val next = Fraction.of(down + 1L) * product / Fraction.of(pow2(unit.exponent))
            w.step(
                "Округляем вниз",
                "${spec.noun} — целое число: $sym = ${whole(down)}",
                "При $sym = ${whole(down + 1L)} объём был бы ${show(next)} ${unit.title} " +
                    "— больше ${volume.shown} ${unit.title}",
            )
            found = Fraction.of(down)
        }

        val answer = mutableListOf<String>()
        when (spec.field) {
            InfoField.DEPTH -> {
                answer.add("${spec.label}: ${counted(found, "бит")}")
                // For text or image, a depth of at most 62 gives the largest N = 2^i. Example: i =
                // 8 gives 256.
                if (mode != InfoMode.SOUND && found.num <= 62L) { // N = 2^i
                    val n = pow2(found.num.toInt())
                    val text = mode == InfoMode.TEXT
                    w.step(
                        if (text) "Наибольшая мощность алфавита" else "Наибольшее число цветов",
                        "N = 2^{${found.num}} = ${whole(n)}",
                    )
                    answer.add(if (text) "Мощность алфавита: не больше ${whole(n)}" else "Наибольшее число цветов: ${whole(n)}")
                }
            }
            InfoField.RATE -> {
                // Example: 44100 Hz is shown as 44.1 kHz.
                val khz = found / Fraction.of(1000)
                w.step("Переводим в кГц", convert("D", found, "Гц", khz, "кГц"))
                answer.add("Частота: ${show(khz)} кГц")
            }
            InfoField.SPEED -> {
                // Speed is converted back to Kbit/s only when the input used Kbit/s.
                if (input.speedUnit == SpeedUnit.KBITS) {
                    val kbits = found / Fraction.of(pow2(10))
                    w.step("Переводим в Кбит/с", convert("v", found, "бит/с : 2^{10}", kbits, "Кбит/с"))
                    answer.add("Скорость: ${show(kbits)} Кбит/с")
                } else {
                    answer.add("Скорость: ${show(found)} бит/с")
                }
            }
            InfoField.TIME -> {
                val min = input.timeUnit == TimeUnit.MINUTES
                // Time given in minutes is shown in minutes again, and a fractional answer adds
                // the rounding line.
                val shown = if (min) found / Fraction.of(60) else found
                if (min) w.step("Переводим в минуты", convert("t", found, "с : 60", shown, "мин"))
                val word = if (min) "мин" else "с"
                answer.add("Время: ${show(shown)} $word")
                if (!shown.isInteger) answer.add(rounding(shown))
            }
            else -> answer.add("${spec.label}: ${counted(found, spec.unit)}")
        }
        return w.done(answer)
    }

    // Строка перевода вида «D = … Гц = … кГц»
    private fun convert(
        symbol: String,
        from: Fraction,
        op: String,
        to: Fraction,
        unit: String,
    ): String = "$symbol ${convertPart(from)} $op ${convertPart(to)} $unit"

    // Точная десятичная запись, если она есть, иначе приближённая.
    private fun convertPart(f: Fraction): String {
        // Uses dec's exact decimal when it returns one, otherwise the approximate value with ≈.
        val s = dec(f)
        return if (s != null) "= $s" else "≈ ${approx(f.toDouble())}"
    }

    // The second value is floor(x + 1/2), so halves round up. Example: 2.5 gives 2 and 3.
    private fun rounding(value: Fraction): String =
        "Целая часть — ${whole(floorOf(value))}, до ближайшего целого — ${whole(floorOf(value + Fraction.of(1, 2)))}"

    // Склеиваем шаги через « = »; подряд одинаковые не повторяем.
    private fun chain(
        symbol: String,
        parts: List<String>,
        unit: String,
    ): String {
        // Only repeats next to each other are dropped. Example: [a, 2, 2] becomes a = 2.
        val distinct = parts.fold(emptyList<String>()) { acc, p -> if (acc.lastOrNull() == p) acc else acc + p }
        return "$symbol = ${distinct.joinToString(" = ")}" + (if (unit.isEmpty()) "" else " $unit")
    }
}
