/*
 * Solves password-storage problems in which exactly one of password length, alphabet size,
 * password count and memory volume is blank, or, when all four are given, the extra bytes stored
 * per user. Each calculation step is recorded on a Writer, whose done call produces the
 * InfoResult. solve parses and checks the fields, turns the alphabet size into bits per character
 * and the memory into whole bytes, and then branches on the blank value. The count and memory
 * branches build bytes per user through perUser and passwordBytes. The extra, alphabet and length
 * branches instead start from perUserFrom, which divides memory by count under the chosen
 * relation. Bad input raises Reject, which names the field at fault.
 */
package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.stats.plural
import com.mitafen.privera.core.stats.show

/** Задачи о памяти под пароли: находит величину из единственного пустого поля. */
object PasswordSolver {

    /** Потолок для длины пароля и числа паролей. */
    private const val MAX_COUNT = 100_000_000L

    /** Наибольшее число бит на символ: мощность алфавита не больше 2^30. */
    private const val MAX_BITS = 30

    /**
     * The four main fields are length, power, count and volume. At most one of them may be blank,
     * and extra is the unknown only when none of them is blank.
     */
    fun solve(input: InfoInput): InfoResult {
        val length = natural(input.length, InfoField.LENGTH, "Длина пароля")
        val power = Expressions.parse(input.power, InfoField.POWER)?.also {
            if (!it.value.isInteger) throw Reject("Мощность алфавита — целое число.", InfoField.POWER)
            if (it.value.num < 2) throw Reject("Мощность алфавита — не меньше 2.", InfoField.POWER)
            // Capping the size at 2^MAX_BITS keeps the bit count in the 1..MAX_BITS range that
            // alphabetOf searches.
            if (it.value.num > pow2(MAX_BITS)) throw Reject("Не больше 2^30 символов.", InfoField.POWER)
        }
        val count = natural(input.count, InfoField.COUNT, "Число паролей")
        // A blank extra becomes null. Every branch except the all-filled one reads it as 0.
        val extra = Expressions.parse(input.extra, InfoField.EXTRA)?.let {
            if (!it.value.isInteger) throw Reject("Дополнительные сведения — целое число байт.", InfoField.EXTRA)
            it.value.num
        }
        val volume = Expressions.parse(input.volume, InfoField.VOLUME)

        // Despite its name, this counts the blank fields. If length and count are both blank, the
        // value is 2 and the input is rejected. When it is 0, extra must also be blank, because
        // extra is then the value being found.
        val filled = listOf(length, power, count, volume).count { it == null }
        if (filled > 1) throw Reject("Заполните все поля, кроме искомого: пустых сейчас $filled.", incomplete = true)
        if (filled == 0 && extra != null) {
            throw Reject("Одно поле оставьте пустым — его инструмент и найдёт.", incomplete = true)
        }

        val w = Writer()
        // Bits and memory are computed before the branch, so their steps come first in the output.
        // memory is in bytes, not in the entered unit.
        val bits = power?.let { bitsStep(w, it) }
        val memory = volume?.let { bytesOf(w, it, input.volumeUnit) }
        val relation = input.relation

        return when {
            // Искомое — объём памяти.
            memory == null -> {
                // The non-null assertions hold because at most one field is blank and this branch
                // already has the volume blank.
                val per = perUser(w, length!!, bits!!, extra ?: 0)
                val total = per * count!!.value.num
                w.step("Память на все пароли",
                    "${whole(count.value.num)} · ${whole(per)} = ${whole(total)} байт")

                // Для единиц крупнее байта переводим ответ в запрошенную единицу.
                val answer = if (input.volumeUnit == InfoUnit.BYTE || input.volumeUnit == InfoUnit.BIT) {
                    "Память: ${counted(Fraction.of(total), "байт")}"
                } else {
                    // A unit's size in bytes is 2^(exponent − 3), the same factor bytesOf
                    // multiplies by. With a shift of 10, for example, 3072 bytes become 3 of that
                    // unit.
                    val shift = input.volumeUnit.exponent - 3
                    val asked = Fraction.of(total) / Fraction.of(pow2(shift))
                    w.add("${whole(total)} байт = ${whole(total)} : 2^{$shift} = ${number(asked)} ${input.volumeUnit.title}")
                    "Память: ${show(asked)} ${input.volumeUnit.title}"
                }
                // done receives the answer lines and returns the InfoResult for the caller.
                w.done(listOf(answer))
            }

            // Искомое — число паролей.
            count == null -> {
                // The count branch has the same per-user size as the memory branch and divides the
                // memory by it.
                val per = perUser(w, length!!, bits!!, extra ?: 0)
                countOf(w, memory, per, relation)
            }

            // Все поля заполнены — искомое: дополнительные сведения.
            filled == 0 -> {
                // count is known to be non-null here because an earlier branch handled the null
                // case.
                val password = passwordBytes(w, length!!, bits!!)
                extraOf(w, memory, count.value.num, password, relation)
            }

            // Мощность алфавита.
            power == null -> {
                // In this branch the alphabet size is unknown. Memory, count and extra first give
                // the allowed password bytes, and alphabetOf then searches bits per character
                // within them.
                val range = passwordRange(w, memory, count.value.num, extra ?: 0, relation)
                alphabetOf(w, length!!, range, relation)
            }

            // Длина пароля.
            else -> {
                // The else branch is reached only when length is the blank field.
                val range = passwordRange(w, memory, count.value.num, extra ?: 0, relation)
                lengthOf(w, bits!!, range, relation)
            }
        }
    }

    // --- шаги -------------------------------------------------------------------------

    /** Целое число не больше MAX_COUNT; пустое поле — null. */
    private fun natural(text: String, field: InfoField, what: String): Parsed? {
        // A blank field gives null. A filled one must be an integer no larger than MAX_COUNT.
        val p = Expressions.parse(text, field) ?: return null
        if (!p.value.isInteger) throw Reject("$what — целое число.", field)
        if (p.value.num > MAX_COUNT) throw Reject("$what — не больше ${whole(MAX_COUNT)}.", field)
        return p
    }

    /** i — бит на символ при заданной мощности алфавита. */
    private fun bitsStep(w: Writer, power: Parsed): Int {
        val n = power.value.num
        // The evaluated size is shown only when power.simple is false, that is, when the field
        // held more than a plain number.
        val i = bitsFor(n)
        w.step(
            "Бит на символ",
            *listOfNotNull(
                if (power.simple) null
                else "Мощность алфавита ${power.shown} = ${whole(n)}",
                "${bitsLine(n, i)} — на символ $i ${unitBits(i.toLong())}"
            ).toTypedArray()
        )
        return i
    }

    /** Объём памяти в байтах; дробное число байт — ошибка. */
    private fun bytesOf(w: Writer, memory: Parsed, unit: InfoUnit): Long {
        // Bits are divided by 8, and other units are multiplied by 2^(exponent − 3). A fractional
        // result, such as 20 bits giving 2.5 bytes, is rejected.
        val bytes = when (unit) {
            InfoUnit.BIT -> memory.value / Fraction.of(8)
            else -> memory.value * Fraction.of(pow2(unit.exponent - 3))
        }
        if (!bytes.isInteger) {
            throw Reject("Память — целое число байт.", InfoField.VOLUME)
        }
        // Input that is already in bytes needs no conversion step.
        if (unit != InfoUnit.BYTE) {
            val op = if (unit == InfoUnit.BIT) ": 8" else "· 2^{${unit.exponent - 3}}"
            w.step(
                "Память в байтах",
                "${memory.shown} ${unit.title} = ${memory.shown} $op = ${whole(bytes.num)} байт"
            )
        }
        return bytes.num
    }

    /**
     * L·i бит, округлённые вверх до целого байта — для каждого пароля отдельно.
     */
    private fun passwordBytes(w: Writer, length: Parsed, i: Int): Long {
        val bits = length.value.num * i
        // This is ceiling division: each password takes whole bytes. For example, length 10 at 5
        // bits gives 50 bits, and (50 + 7) / 8 = 7 bytes.
        val bytes = (bits + 7) / 8
        w.step(
            "Байт на пароль",
            "Пароль: ${whole(length.value.num)} · $i = ${whole(bits)} ${unitBits(bits)}",
            if (bits % 8 == 0L) {
                "${whole(bits)} ${unitBits(bits)} — ровно ${whole(bytes)} ${bytesWord(bytes)}"
            } else {
                "${whole(bytes - 1)} ${bytesWord(bytes - 1)} = ${whole((bytes - 1) * 8)} ${unitBits((bytes - 1) * 8)} — мало, нужно ${whole(bytes)} ${bytesWord(bytes)} = ${whole(bytes * 8)} ${unitBits(bytes * 8)}"
            },
            "До целого байта округляется каждый пароль отдельно"
        )
        return bytes
    }

    /** Пароль плюс сведения — то, что уходит на **одного** пользователя. */
    private fun perUser(w: Writer, length: Parsed, i: Int, extra: Long): Long {
        val password = passwordBytes(w, length, i)
        // Without extra data, the password size is the per-user size and no extra step is written.
        if (extra == 0L) return password
        val per = password + extra
        w.step("Байт на пользователя", "С дополнительными сведениями: ${whole(password)} + ${whole(extra)} = ${whole(per)} ${bytesWord(per)}")
        return per
    }

    // --- искомые ------------------------------------------------------------------------

    /** Сколько паролей помещается в данный объём. */
    private fun countOf(w: Writer, memory: Long, per: Long, relation: Relation): InfoResult {
        // For example, memory 100 and 7 bytes per user give q = 14 and r = 2. The answer is then
        // 14 for AT_MOST and 15 for AT_LEAST, and EXACT is rejected.
        val q = memory / per
        val r = memory % per
        val div = if (r == 0L) {
            "${whole(memory)} : ${whole(per)} = ${whole(q)}"
        } else {
            "${whole(memory)} : ${whole(per)} = ${whole(q)} и ${whole(r)} в остатке"
        }
        return when (relation) {
            Relation.AT_MOST -> {
                // A zero quotient means not even one full password fits.
                if (q == 0L) throw Reject("Не помещается ни одного пароля: память меньше ${whole(per)} байт.", InfoField.VOLUME)
                w.step("Сколько паролей поместится", div, if (r == 0L) "Помещается ${whole(q)}" else "Неполный пароль не запишется: помещается ${whole(q)}")
                w.done(listOf("Наибольшее число паролей: ${whole(q)}"))
            }
            Relation.EXACT -> {
                if (r != 0L) throw Reject("${whole(memory)} байт не делятся на ${whole(per)} — «ровно» так не бывает. Может быть, «не больше»?", InfoField.VOLUME)
                w.step("Сколько паролей", div)
                w.done(listOf("Паролей: ${whole(q)}"))
            }
            Relation.AT_LEAST -> {
                // The remainder needs one more password, because memory filled "at least" this
                // much cannot end in a partial password.
                val need = if (r == 0L) q else q + 1
                w.step("Сколько паролей нужно", div, if (r == 0L) "Нужно не меньше ${whole(need)}" else "Неполного пароля не бывает: не меньше ${whole(need)}")
                w.done(listOf("Наименьшее число паролей: ${whole(need)}"))
            }
        }
    }

    /** Байт на одного пользователя: память делится на число паролей с учётом отношения. */
    private fun perUserFrom(w: Writer, memory: Long, count: Long, relation: Relation, who: String): Long {
        // The quotient is kept as an exact fraction. For example, 100 bytes over 8 passwords is
        // 25/2: AT_MOST takes the floor (12), AT_LEAST takes the ceiling (13), and EXACT is
        // rejected.
        val per = Fraction.of(memory, count)
        val base = "${whole(memory)} : ${whole(count)}"
        return when (relation) {
            Relation.AT_MOST -> {
                val b = floorOf(per)
                w.step("Байт на $who", "Не более $base = ${number(per)}" +
                    (if (per.isInteger) " ${bytesWord(b)}" else " — целых байт не больше ${whole(b)}"))
                b
            }
            Relation.EXACT -> {
                if (!per.isInteger) throw Reject(
                    "${whole(memory)} байт не делятся на ${whole(count)} — «ровно» так не бывает. Может быть, «не больше»?",
                    InfoField.VOLUME
                )
                w.step("Байт на $who", "$base = ${whole(per.num)} ${bytesWord(per.num)}")
                per.num
            }
            Relation.AT_LEAST -> {
                val b = ceilOf(per)
                w.step("Байт на $who", "Не менее $base = ${number(per)}" +
                    (if (per.isInteger) " ${bytesWord(b)}" else " — целых байт не меньше ${whole(b)}"))
                b
            }
        }
    }

    /** Дополнительные сведения — что остаётся на пользователя сверх пароля. */
    private fun extraOf(w: Writer, memory: Long, count: Long, password: Long, relation: Relation): InfoResult {
        val per = perUserFrom(w, memory, count, relation, "пользователя")
        val extra = per - password
        // A negative extra is always rejected. Zero is accepted only under AT_LEAST.
        if (extra < 0 || (extra == 0L && relation != Relation.AT_LEAST)) {
            throw Reject(
                "Памяти не хватает на сведения: на пользователя ${whole(per)} ${bytesWord(per)}, " +
                    "а пароль занимает ${whole(password)}.", InfoField.VOLUME
            )
        }
        w.step("Байт на сведения", "${whole(per)} − ${whole(password)} = ${whole(extra)} ${bytesWord(extra)}")
        // The relation's wording is carried into the answer as a prefix.
        val um = when (relation) {
            Relation.AT_MOST -> "не больше "
            Relation.EXACT -> ""
            Relation.AT_LEAST -> "не меньше "
        }
        return w.done(listOf("Дополнительные сведения: $um${counted(Fraction.of(extra), "байт")}"))
    }

    // --- мощность алфавита и длина пароля -----------------------------------------------

    /** Допустимое число байт на пароль; max == null — без верхней границы. */
    private class Range(val min: Long, val max: Long?)

    private fun passwordRange(w: Writer, memory: Long, count: Long, extra: Long, relation: Relation): Range {
        /**
         * The step's label changes when extra data is present, because the division then gives
         * bytes per user, not per password.
         */
        val per = perUserFrom(w, memory, count, relation, if (extra == 0L) "пароль" else "пользователя")
        val password = per - extra
        /**
         * After the extra data is subtracted, at least one byte must remain for the password.
         */
        if (password < 1) {
            throw Reject("Памяти не хватает даже на сведения: на пользователя ${whole(per)} ${bytesWord(per)}.", InfoField.VOLUME)
        }
        if (extra > 0) {
            w.step("Байт на пароль", "Без сведений: ${whole(per)} − ${whole(extra)} = ${whole(password)} ${bytesWord(password)}")
        }
        /**
         * The relation decides the range. AT_MOST allows 1..password, EXACT only password, and
         * AT_LEAST password with no upper bound.
         */
        return when (relation) {
            Relation.AT_MOST -> Range(1, password)
            Relation.EXACT -> Range(password, password)
            Relation.AT_LEAST -> Range(password, null)
        }
    }

    /**
     * Мощность алфавита при известной длине и диапазоне байт: перебираем i от 1 до MAX_BITS.
     */
    private fun alphabetOf(w: Writer, length: Parsed, range: Range, relation: Relation): InfoResult {
        val l = length.value.num
        // This local bytesOf shadows the memory-conversion member. It gives the ceiling of l·i/8,
        // the same rounding passwordBytes uses.
        fun bytesOf(i: Int) = (l * i + 7) / 8
        fun fits(i: Int) = bytesOf(i) >= range.min && (range.max == null || bytesOf(i) <= range.max)

        // good is in ascending order, so lo and hi are the smallest and largest fitting bit
        // counts.
        val good = (1..MAX_BITS).filter(::fits)
        if (good.isEmpty()) {
            throw Reject(
                "Ни при каком числе бит на символ пароль из ${whole(l)} символов не займёт столько байт.",
                InfoField.VOLUME
            )
        }
        val lo = good.first()
        val hi = good.last()
        // Таблица — вокруг подошедших i, а не от 1.
        val last = if (relation == Relation.AT_LEAST) minOf(lo + 1, MAX_BITS) else minOf(hi + 1, MAX_BITS)
        val first = maxOf(1, (if (relation == Relation.AT_MOST) hi else lo) - 3)
        val rows = (first..last).map { i ->
            val b = bytesOf(i)
            val verdict = when {
                b < range.min -> "мало"
                range.max != null && b > range.max -> "много"
                else -> "подходит"
            }
            listOf(i.toString(), whole(l * i), whole(b), verdict)
        }
        w.step(
            "Перебираем бит на символ",
            "Пароль из ${whole(l)} символов: ${whole(l)} · i бит, округлённые вверх до байта"
        )
        w.table(listOf("i, бит", "Пароль, бит", "Байт", ""), rows)

        val answer = mutableListOf<String>()
        val lines = mutableListOf<String>()
        // Open relations report only one bound. EXACT gives a single value or a span from lo to
        // hi.
        val bits = when {
            relation == Relation.AT_LEAST -> "не меньше $lo"
            relation == Relation.AT_MOST -> "не больше $hi"
            lo == hi -> lo.toString()
            else -> "от $lo до $hi"
        }
        answer += "Бит на символ: $bits"
        lines += "При i битах на символ мощность — от 2^{i−1} + 1 до 2^{i}"
        if (relation != Relation.AT_MOST) {
            // Following the rule in the line above, the smallest size needing lo bits is 2^(lo −
            // 1) + 1. For lo = 4 that is 9. For lo = 1 it is 2, the least allowed size.
            val min = if (lo == 1) 2L else pow2(lo - 1) + 1
            lines += if (lo == 1) "Наименьшая: 2" else "Наименьшая: 2^{${lo - 1}} + 1 = ${whole(min)}"
            answer += "Наименьшая мощность алфавита: ${whole(min)}"
        }
        if (relation != Relation.AT_LEAST) {
            // The largest size that still fits in hi bits is 2^hi.
            lines += "Наибольшая: 2^{$hi} = ${whole(pow2(hi))}"
            answer += "Наибольшая мощность алфавита: ${whole(pow2(hi))}"
        }
        w.step("Мощность алфавита", *lines.toTypedArray())
        return w.done(answer)
    }

    /** Длина пароля при известном i и диапазоне байт. */
    private fun lengthOf(w: Writer, i: Int, range: Range, relation: Relation): InfoResult {
        val notes = mutableListOf<String>()
        val lines = mutableListOf<String>()
        // The maximum length is floor(8·max / i). For example, 7 bytes at 5 bits give 56 bits, so
        // L ≤ 11.
        val max = range.max?.let { hi ->
            val bits = hi * 8
            val l = bits / i
            lines += "${whole(hi)} ${bytesWord(hi)} = ${whole(bits)} ${unitBits(bits)}: $i · L ≤ ${whole(bits)}, L ≤ ${number(Fraction.of(bits, i.toLong()))} — наибольшая длина ${whole(l)}"
            l
        }
        // The minimum length is the first L whose bits exceed what min − 1 bytes hold. For min 7
        // and i = 5: 48 / 5 + 1 = 10, and 50 bits need 7 bytes. It is skipped when min is 1, which
        // includes every AT_MOST range.
        val min = if (range.min > 1 && relation != Relation.AT_MOST) {
            val bits = (range.min - 1) * 8
            val l = bits / i + 1
            lines += "${whole(range.min - 1)} ${bytesWord(range.min - 1)} = ${whole(bits)} ${unitBits(bits)} мало: $i · L > ${whole(bits)}, L > ${number(Fraction.of(bits, i.toLong()))} — наименьшая длина ${whole(l)}"
            l
        } else {
            null
        }

        // A maximum below 1 means the byte limit is smaller than one character's bits.
        if (max != null && max < 1) throw Reject("Даже один символ не помещается: проверьте числа.", InfoField.VOLUME)
        // A minimum above the maximum means no length lands in the byte range.
        if (max != null && min != null && min > max) {
            throw Reject(
                "Такого числа байт пароль с $i ${unitBits(i.toLong())} на символ не займёт ни при какой длине.",
                InfoField.VOLUME
            )
        }
        w.step("Длина пароля", *lines.toTypedArray())

        // A single length is reported when both bounds agree. Otherwise each bound that exists is
        // reported, and a fallback line covers the case with no bounds.
        if (min != null && max != null && min == max) {
            notes += "Длина пароля: ${whole(min)}"
        } else {
            if (min != null) notes += "Наименьшая длина пароля: ${whole(min)}"
            if (max != null) notes += "Наибольшая длина пароля: ${whole(max)}"
            if (min == null && max == null) notes += "Длина пароля — любая от 1"
        }
        return w.done(notes)
    }

    /**
     * This picks the word form that matches n through plural.
     */
    private fun bytesWord(n: Long) = plural(n, "байт", "байта", "байт")
}
