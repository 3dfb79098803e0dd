/*
 * Checks two typed numbers and an operation, then does column addition, subtraction,
 * multiplication or long division of Decimal values with integer digit arithmetic, recording each
 * move as a captioned step on a LayoutBuilder grid. compute turns unreadable input, a larger
 * subtrahend and a zero divisor into a Problem and otherwise dispatches to one private routine per
 * operation, wrapping its ColumnLayout in Done. Each routine first works out the answer in plain
 * digit loops, then replays the same columns to place cells and Russian captions, so the replay
 * must follow the same order, carries and borrows as the first pass. Division hands its drawing to
 * LongDivision, whose closing caption comes from the End decided before drawing starts.
 */
package com.mitafen.privera.core.column

/**
 * Computes column arithmetic exactly (Long / long division, no floating point)
 * and builds the grid of entries together with row-by-row, digit-by-digit Russian
 * explanations. Works with [Decimal] values — column arithmetic with decimals is
 * "comma under comma".
 */
object ColumnArithmetic {

    const val MAX_DIGITS = 12

    /** Digits after the comma at which a non-terminating division stops. */
    const val MAX_FRACTION_DIGITS = 10

    fun compute(
        op: ColumnOp,
        a: String,
        b: String,
        divideMode: DivideMode = DivideMode.REMAINDER,
    ): ColumnResult {
        // Both operands are parsed before the operation is looked at, so unreadable input gives
        // the same Problem for every operation.
        val x = Decimal.parse(a)
        val y = Decimal.parse(b)
        if (x == null || y == null) {
            return ColumnResult.Problem("Введите два числа")
        }
        return when (op) {
            ColumnOp.ADD -> ColumnResult.Done(add(x, y))
            // Both sides are padded to the same scale before comparing, so 1,5 against 1,25
            // compares 150 with 125; subtract relies on this check and assumes the top number is
            // never smaller.
            ColumnOp.SUBTRACT ->
                if (compareDigits(x.alignedTo(y), y.alignedTo(x)) < 0) {
                    ColumnResult.Problem("Вычитаемое больше уменьшаемого — в столбик так не вычитают")
                } else {
                    ColumnResult.Done(subtract(x, y))
                }
            ColumnOp.MULTIPLY -> ColumnResult.Done(multiply(x, y))
            ColumnOp.DIVIDE -> when {
                // The zero divisor is rejected first, so neither division routine ever divides by
                // zero.
                y.isZero() ->
                    ColumnResult.Problem("На ноль делить нельзя")
                // Only two whole operands in REMAINDER mode get quotient and remainder: 7 : 2
                // gives 3 with remainder 1, while 7,0 : 2 or any other mode goes to the fractional
                // quotient 3,5.
                x.scale == 0 && y.scale == 0 && divideMode == DivideMode.REMAINDER ->
                    ColumnResult.Done(divideWithRemainder(x.int, y.int))
                else ->
                    ColumnResult.Done(divideToFraction(x, y))
            }
        }
    }

    // ---- step helpers --------------------------------------------------

    /** Digits of this number with zeros appended up to the scale of [other]. */
    private fun Decimal.alignedTo(other: Decimal): String =
        digits + "0".repeat(maxOf(0, other.scale - scale))

    /** Russian word for [n] zeros. */
    private fun zerosWord(n: Int): String =
        Places.plural(n, "нуль", "нуля", "нулей")

    /**
     * If the result still has zeros at the end of its fraction, point at them:
     * such an answer is written without them. Null when there are none.
     */
    private fun trailingZerosCaption(result: Decimal): String? {
        // Counts zeros at the end of the fraction: a fraction of 250 gives 3 − 2 = 1, and a
        // fraction with no trailing zeros gives 0 and no caption.
        val trailing = result.frac.length - result.frac.trimEnd('0').length
        if (trailing == 0) return null
        val many =
            if (trailing == 1) {
                "Нуль в конце дробной части не пишут"
            } else {
                "Нули в конце дробной части не пишут"
            }
        // Shows the written form beside the form without the zeros; add and subtract append this
        // as their last step, multiply folds it into its comma caption.
        return "$many: ${result.text} = ${result.plain}."
    }

    /** Pads the operand with fewer digits after the comma with zeros so both have the same scale. */
    private fun LayoutBuilder.padStep(
        x: Decimal,
        y: Decimal,
        rowX: Int,
        rowY: Int,
        width: Int,
    ) {
        // Only the operand with the smaller scale is padded; when both scales match, the when
        // returns out of padStep and no step is added.
        val scale = maxOf(x.scale, y.scale)
        val (value, row) =
            when {
                x.scale < scale -> x to rowX
                y.scale < scale -> y to rowY
                else -> return
            }
        // Example: 1,5 next to 2,25 gives scale 2, so one zero is written after the 5 of 1,5.
        val zeros = scale - value.scale
        val what = if (zeros == 1) "нуль" else "$zeros ${zerosWord(zeros)}"
        step(
            "Уравниваем число знаков после запятой: " +
                "приписываем к ${value.text} $what.",
        ) {
            // Zeros fill the rightmost columns of the operand's own row, place p sitting in column
            // width − p, marked PAD.
            for (p in 0 until zeros) {
                put(row, width - p, "0", CellKind.PAD)
            }
            // A whole number has no comma yet, so one is drawn in column width − scale, the same
            // column the answer's comma uses, keeping all commas in one column.
            if (value.scale == 0) {
                put(row, width - scale, ",", CellKind.COMMA)
            }
        }
    }

    /**
     * Makes two passes over the same aligned digits: the first builds the sum with carries, the
     * second replays each column as a captioned step; both count columns from the rightmost digit,
     * so column r sits in grid column gridWidth − r.
     */
    private fun add(a: Decimal, b: Decimal): ColumnLayout {
        // s is the larger scale; both operands are padded to it and the answer keeps it.
        val s = maxOf(a, b) { x, y -> x.scale - y.scale }.scale
        val xa = a.alignedTo(b)
        val xb = b.alignedTo(a)
        // width counts the columns to add; a final carry makes the answer, and so the grid, one
        // column wider.
        val width = maxOf(xa.length, xb.length)
        val sum = StringBuilder()
        var carry = 0
        for (r in 0 until width) {
            // digitAt is used with an index counted from the right and gives null past the left
            // end of the shorter operand, read here as 0.
            val da = xa.digitAt(r) ?: 0
            val db = xb.digitAt(r) ?: 0
            val total = da + db + carry
            sum.append(total % 10)
            carry = total / 10
        }
        // Digits were collected units first, so the leftover carry is appended before reversing:
        // 95 + 7 collects 2, 0, then 1 and reads 102.
        val digits = sum.apply { if (carry > 0) append(carry) }.reversed().toString()
        val result = Decimal.of(digits, s)
        val gridWidth = digits.length
        val builder = LayoutBuilder()
        // Each operand's right edge is pulled left by the zeros it lacks, so 1,5 over 2,25 ends
        // one column earlier and the two commas share a column.
        builder.putDecimal(1, gridWidth - (s - a.scale), a.digits, a.scale)
        builder.put(2, 0, "+", CellKind.SIGN)
        builder.putDecimal(2, gridWidth - (s - b.scale), b.digits, b.scale)
        builder.hLine(2, 0, gridWidth)
        // Padding is shown after the operands are placed and before any column is added.
        builder.padStep(a, b, 1, 2, gridWidth)
        // The carry is reset because the replay recomputes it column by column rather than reusing
        // the first pass.
        carry = 0
        for (r in 0 until width) {
            // After the last fractional column the comma step comes before the units column,
            // putting the answer's comma in column gridWidth − s.
            if (s > 0 && r == s) {
                builder.step("Запятую в ответе ставим под запятыми.") {
                    put(3, gridWidth - s, ",", CellKind.COMMA)
                }
            }
            // p is the place counted from the comma: −s for the rightmost column, 0 for units.
            val p = r - s
            // Addends hold only digits that exist plus a non-zero carry, so a column with one
            // digit and no carry is captioned as brought down.
            val addends = listOfNotNull(xa.digitAt(r), xb.digitAt(r)) +
                listOfNotNull(if (carry > 0) carry else null)
            val total = addends.sum()
            val col = gridWidth - r
            // In the leftmost column the whole total is written, possibly two digits, instead of
            // one digit and a carry.
            val top = r == width - 1
            builder.step(
                when {
                    addends.size == 1 ->
                        "${Places.place(p)}: сносим $total."
                    top ||
                        total < 10 ->
                        "${Places.place(p)}: ${addends.joinToString(" + ")} = $total. Пишем $total."
                    else ->
                        "${Places.place(p)}: ${addends.joinToString(" + ")} = $total. " +
                            "Пишем ${total % 10}, ${total / 10} в уме."
                },
            ) {
                if (top) {
                    putNumber(3, col, "$total")
                } else {
                    put(3, col, "${total % 10}")
                    // The tens of the total go into row 0 above the next column to the left as the
                    // carry mark.
                    if (total >= 10) put(0, col - 1, "${total / 10}", CellKind.CARRY)
                }
            }
            carry = total / 10
        }
        trailingZerosCaption(result)?.let { builder.step(it) }
        return builder.build("${a.text} + ${b.text} = ${result.plain}")
    }

    /**
     * Relies on compute having checked that a is not smaller once both are aligned; the first pass
     * finds the difference with borrows, the second redraws each column with captions that follow
     * the same borrow chain.
     */
    private fun subtract(a: Decimal, c: Decimal): ColumnLayout {
        val s = maxOf(a, c) { x, y -> x.scale - y.scale }.scale
        val xa = a.alignedTo(c)
        val xb = c.alignedTo(a)
        // The subtrahend is read with ?: 0 past its left end, so only the minuend's length sets
        // the column count.
        val width = xa.length
        val diff = StringBuilder()
        var borrow = 0
        for (r in 0 until width) {
            // The !! holds because r stays below the length of xa.
            var top = xa.digitAt(r)!! - borrow
            val sub = xb.digitAt(r) ?: 0
            // A column borrows when its top digit, after lending to the right, is smaller than the
            // bottom digit; it then gets 10 added.
            borrow = if (top < sub) 1 else 0
            if (top < sub) top += 10
            diff.append(top - sub)
        }
        val raw = diff.reversed().toString()
        // Leading zeros of the raw difference are dropped: 100 − 1 gives raw 099 and digits 99.
        val trimmed = raw.trimStart('0')
        val result = Decimal.of(trimmed, s)
        // written counts the columns from the right that hold answer digits; columns beyond it
        // held leading zeros and are only captioned.
        val written = result.digits.length
        val builder = LayoutBuilder()
        builder.putDecimal(1, width - (s - a.scale), a.digits, a.scale)
        builder.put(2, 0, "−", CellKind.SIGN)
        builder.putDecimal(2, width - (s - c.scale), c.digits, c.scale)
        builder.hLine(2, 0, width)
        builder.padStep(a, c, 1, 2, width)
        // borrowIn replays the first pass's borrow chain: whether the column to the right borrowed
        // from this one.
        var borrowIn = false
        for (r in 0 until width) {
            if (s > 0 && r == s) {
                builder.step("Запятую в ответе ставим под запятыми.") {
                    put(3, width - s, ",", CellKind.COMMA)
                }
            }
            val p = r - s
            val top = xa.digitAt(r)!!
            val sub = xb.digitAt(r)
            // afterBorrow is −1 when a 0 was lent from; that is always below the bottom digit or
            // 0, so the column borrows further and reads as 9.
            val afterBorrow = top - if (borrowIn) 1 else 0
            val borrowOut = afterBorrow < (sub ?: 0)
            val value = if (borrowOut) afterBorrow + 10 else afterBorrow
            val digit = value - (sub ?: 0)
            val write = r < written
            val name = Places.place(p)
            val caption =
                buildString {
                    append("$name: ")
                    when {
                        // Example 100 − 1: the units borrow, the tens 0 is lent from and becomes
                        // 9, and the hundreds 1 becomes 0 after the borrow, a 0 that is not
                        // written.
                        borrowIn && top == 0 ->
                            append(
                                "здесь 0 и у него заняли — занимаем дальше, " +
                                    "считаем 9. ${sub?.let { "9 − $it = $digit. " } ?: ""}",
                            )
                        borrowIn -> {
                            append("после заёма $top − 1 = ${top - 1}. ")
                            if (borrowOut) {
                                append("Из ${top - 1} не вычесть $sub — занимаем: $value − $sub = $digit. ")
                            } else if (sub != null) {
                                append("${top - 1} − $sub = $digit. ")
                            }
                        }
                        borrowOut ->
                            append("из $top не вычесть $sub — занимаем: $value − $sub = $digit. ")
                        sub == null -> append("сносим $top. ")
                        else -> append("$top − $sub = $digit. ")
                    }
                    append(
                        when {
                            // A leading zero is captioned as not written even after a borrow,
                            // because this case is tested first.
                            !write ->
                                "Нуль в начале числа не пишут."
                            // A plain bring-down already said so, so nothing is added and trimEnd
                            // drops the trailing space.
                            sub == null && !borrowIn -> ""
                            else -> "Пишем $digit."
                        },
                    )
                }.trimEnd()
            builder.step(caption) {
                if (write) put(3, width - r, "$digit")
                // The borrow mark goes into row 0 above the column to the left, the digit that
                // lends.
                if (borrowOut) put(0, width - r - 1, "•", CellKind.BORROW)
            }
            borrowIn = borrowOut
        }
        trailingZerosCaption(result)?.let { builder.step(it) }
        return builder.build("${a.text} − ${c.text} = ${result.plain}")
    }

    // ---- multiplication ------------------------------------------------

    private fun multiply(a: Decimal, b: Decimal): ColumnLayout {
        // A zero factor skips partial products: both numbers are right-aligned at width and the
        // answer is a single 0.
        if (a.isZero() || b.isZero()) {
            val width = maxOf(a.digits.length, b.digits.length)
            val builder = LayoutBuilder()
            builder.putDecimal(0, width, a.digits, a.scale)
            builder.put(1, 0, "×", CellKind.SIGN)
            builder.putDecimal(1, width, b.digits, b.scale)
            builder.hLine(1, 0, width)
            builder.step("Умножение на нуль даёт 0. Пишем 0.") {
                put(2, width, "0")
            }
            return builder.build("${a.text} · ${b.text} = 0")
        }
        // The number with more digits goes on top.
        val swapped = b.digits.length > a.digits.length
        val steps = if (swapped) b to a else a to b
        // Multiplication runs on unscaled digits and the comma comes back at the end from the
        // summed scale: 1,2 × 0,03 is 12 × 3 with scale 3.
        val multiplicand = steps.first.unscaled
        val multiplier = steps.second.unscaled
        val scale = steps.first.scale + steps.second.scale
        // One partial product per non-zero digit of the multiplier.
        val rows = (multiplier.indices).filter { multiplier.digitAt(it) != 0 }
        // Number of zeros at the end of the multiplier.
        val tail = rows.first()
        // Each partial is the whole multiplicand times one digit, stored unshifted; its shift is
        // its key k.
        val partials = rows.associateWith { (multiplicand.toLong() * multiplier.digitAt(it)!!).toString() }
        // topPlace is the highest place any shifted partial reaches and is the last column summed.
        val topPlace = rows.maxOf { it + partials.getValue(it).length - 1 }
        val answerRows = rows.map { partials.getValue(it) to it }
        // The product digits are found before drawing, so width and the comma step know the final
        // length.
        val productDigits = columnSum(answerRows, topPlace)
        val product =
            Decimal.of(productDigits, scale)
        // product.digits can be longer than productDigits when the scale exceeds the digit count;
        // the difference becomes zeros written on the left.
        val width = maxOf(steps.first.digits.length, steps.second.digits.length, product.digits.length)
        // With one non-zero multiplier digit its partial is the answer, written straight into row
        // 2 with no addition after it.
        val lone = rows.size == 1
        // Otherwise partials fill rows 2, 3 and on, and the sum row sits below them under a line.
        val sumRow = if (lone) 2 else 2 + rows.size
        val builder = LayoutBuilder()
        builder.putDecimal(0, width, steps.first.digits, steps.first.scale)
        builder.put(1, 0, "×", CellKind.SIGN)
        builder.putDecimal(1, width, steps.second.digits, steps.second.scale)
        builder.hLine(1, 0, width)
        rows.forEachIndexed { index, k ->
            val d = multiplier.digitAt(k)!!
            val row = if (lone) sumRow else 2 + index
            // Zero digits between this non-zero digit and the previous one are named as skipped;
            // zeros below the first one are left to the tail step.
            val skipped = if (index == 0) emptyList() else (rows[index - 1] + 1 until k).toList()
            val head = buildString {
                    // The remark about commas is made once, on the first partial, when the product
                    // has a fraction.
                    if (scale > 0 && index == 0) {
                        append("Умножаем, не обращая внимания на запятые. ")
                    }
                    for (p in skipped) {
                        append(
                            if (scale > 0) {
                                "Цифра 0 в множителе — эту строку пропускаем. "
                            } else {
                                "${Places.place(p)} множителя — 0, эту строку пропускаем. "
                            },
                        )
                    }
                    append(
                        if (scale > 0) {
                            "Умножаем на $d"
                        } else {
                            "Умножаем на $d (${Places.place(k).lowercase()})"
                        },
                    )
                    if (k > 0) append(", пишем со сдвигом на $k ${Places.plural(k, "разряд", "разряда", "разрядов")}")
                    append(": ")
                }
            // Each partial starts without carry; j walks the multiplicand from its rightmost
            // digit.
            var carry = 0
            for (j in 0 until multiplicand.length) {
                val m = multiplicand.digitAt(j)!!
                val value = m * d + carry
                val last = j == multiplicand.length - 1
                val expression = buildString {
                    append("$m × $d")
                    if (carry > 0) append(" + $carry")
                    append(" = $value.")
                }
                // The head text joins only the caption of the first digit of this partial.
                builder.step(
                    (if (j == 0) head else "") + expression + if (last || value < 10) {
                        " Пишем $value."
                    } else {
                        " Пишем ${value % 10}, ${value / 10} в уме."
                    },
                ) {
                    // Column width − k − j shifts the partial k places left; its last digit writes
                    // the whole value, so a final carry lands as a second digit on the left.
                    val col = width - k - j
                    if (last) {
                        putNumber(row, col, "$value")
                    } else {
                        put(row, col, "${value % 10}")
                    }
                }
                carry = value / 10
            }
        }
        if (rows.size > 1) builder.hLine(sumRow - 1, 0, width)
        // The multiplier's trailing zeros are written in the answer's rightmost columns before any
        // addition, which is why the sum starts at place tail.
        if (tail > 0) {
            builder.step(
                "В конце множителя $tail ${zerosWord(tail)} — " +
                    (if (lone) "приписываем к ответу" else "сносим в ответ") + ".",
            ) {
                for (p in 0 until tail) put(sumRow, width - p, "0")
            }
        }
        if (rows.size > 1) {
            var carry = 0
            // Places below tail are zero in every partial, since each shift k is at least tail.
            for (p in tail..topPlace) {
                // A partial contributes at place p only when p ≥ k and digitAt finds a digit
                // there; shorter partials drop out through mapNotNull.
                val addends =
                    rows.mapNotNull { k ->
                        if (p >= k) partials.getValue(k).digitAt(p - k) else null
                    } + listOfNotNull(if (carry > 0) carry else null)
                val total = addends.sum()
                val top = p == topPlace
                builder.step(
                    when {
                        // Place names subtract scale so they refer to positions around the
                        // product's comma.
                        addends.size == 1 ->
                            "${Places.place(p - scale)}: сносим $total."
                        top || total < 10 ->
                            "${Places.place(p - scale)}: ${addends.joinToString(" + ")} = $total. Пишем $total."
                        else ->
                            "${Places.place(p - scale)}: ${addends.joinToString(" + ")} = $total. " +
                                "Пишем ${total % 10}, ${total / 10} в уме."
                    },
                ) {
                    // In the top column the whole total is written, so a final carry needs no
                    // separate step.
                    if (top) putNumber(sumRow, width - p, "$total")
                    else put(sumRow, width - p, "${total % 10}")
                }
                carry = total / 10
            }
        }
        if (scale > 0) {
            // zeros counts the digits Decimal.of added on the left because the scale is larger
            // than the digit count.
            val zeros = product.digits.length - productDigits.length
            val whatIf =
                if (zeros > 0) {
                    "; цифр не хватает — дописываем слева " + if (zeros == 1) "нуль" else "нули"
                } else {
                    ""
                }
            builder.step(
                "В множителях вместе $scale ${Places.plural(scale, "знак", "знака", "знаков")} " +
                    "после запятой — отделяем запятой $scale ${Places.plural(scale, "цифру", "цифры", "цифр")} справа$whatIf: " +
                    "${product.text}.${trailingZerosCaption(product)?.let { " $it" } ?: ""}"
            ) {
                // These zeros continue the sum row leftward from its last written column.
                for (p in productDigits.length until product.digits.length) {
                    put(sumRow, width - p, "0")
                }
                // The comma goes in column width − scale, cutting off scale digits on the right.
                put(sumRow, width - scale, ",", CellKind.COMMA)
            }
        }
        val note =
            if (swapped) "Сверху пишем число, в котором больше цифр" else null
        return builder.build("${a.text} · ${b.text} = ${product.plain}", note)
    }

    /** Adds the shifted partial products column by column; returns the digits without leading zeros. */
    private fun columnSum(rows: List<Pair<String, Int>>, topPlace: Int): String {
        // Adds from place 0 upward; each row is a pair of digits and shift, and a digit counts
        // only at p ≥ shift.
        val digits = StringBuilder()
        var carry = 0
        for (p in 0..topPlace) {
            val total = carry + rows.sumOf { (operand, k) ->
                if (p >= k) operand.digitAt(p - k) ?: 0 else 0
            }
            digits.append(total % 10)
            carry = total / 10
        }
        // A leftover carry can have several digits, so it is reversed before going onto the
        // reversed buffer, and the final reverse puts it back in order.
        if (carry > 0) digits.append("$carry".reversed())
        // Leading zeros are trimmed; an all-zero sum becomes 0.
        return digits.reversed().toString().trimStart('0').ifEmpty { "0" }
    }

    // ---- division ------------------------------------------------------

    /** Division of two integers with an integer quotient and remainder. */
    private fun divideWithRemainder(a: String, b: String): ColumnLayout {
        // Both operands are whole, so Long / and % give quotient and remainder at once; the digit
        // walk below only draws them.
        val dividend = a.toLong()
        val divisor = b.toLong()
        val quotient = dividend / divisor
        val remainder = dividend % divisor
        // The remainder is named only when it is positive.
        val result =
            "$a : $b = $quotient" + if (remainder > 0) " (ост. $remainder)" else ""
        // right is the column after the dividend plus one gap column, where the divisor starts and
        // the quotient is written.
        val right = a.length + 2
        val builder = LayoutBuilder()
        builder.putNumber(0, a.length, a)
        builder.putNumber(0, right + b.length - 1, b)
        // The bar and the line under the divisor sit between columns, hence the 1.5 offsets.
        builder.vLine(a.length + 1.5f, 0, 1)
        // The line spans the longer of divisor and quotient.
        builder.hLine(0, a.length + 1.5f, right.toFloat() + maxOf(b.length, quotient.toString().length))
        // A dividend below the divisor is answered here, since LongDivision would otherwise open
        // with a zero integer part and a comma.
        if (dividend < divisor) {
            builder.step("$a меньше $b — в частном 0, остаток $a.") {
                put(1, right, "0")
            }
        } else {
            // fractionStart equals the dividend length, so every digit is integer, no comma is
            // placed and no zeros are appended.
            LongDivision(
                builder, a, a.length, divisor, b, right,
                decimalField = 0, appendedZeros = 0,
                end = End.Remainder,
            ).run()
        }
        return builder.build(result)
    }

    /** How long division ends. */
    private sealed interface End {
        /** Integer division with a remainder. */
        data object Remainder : End

        /** Exact fraction: a zero remainder appeared. */
        data object Exact : End

        /** The remainder came around: the fraction repeats (written in brackets). */
        data class Period(val quotient: String) : End

        /** No period within [MAX_FRACTION_DIGITS] digits — the quotient is cut off there. */
        data class Approximate(val quotient: String) : End
    }

    /**
     * Finds the whole quotient and how it ends before drawing, then lets LongDivision draw the
     * steps toward that ending.
     */
    private fun divideToFraction(a: Decimal, b: Decimal): ColumnLayout {
        // Making the divisor an integer: move the comma right in both numbers by its places.
        val shift = b.scale
        // Moves the comma shift places right: the dividend gains zeros when it has fewer fraction
        // digits, else keeps the rest as its scale; 1,2 : 0,04 becomes 120 : 4.
        val x = Decimal.of(a.digits + "0".repeat(maxOf(0, shift - a.scale)), maxOf(0, a.scale - shift))
        // The divisor's unscaled digits form the integer divisor; compute already rejected zero.
        val divisor = b.unscaled.toLong()
        val shiftNote =
            if (shift > 0) {
                "Делитель ${b.text} — переносим запятую на $shift " +
                    "${Places.plural(shift, "знак", "знака", "знаков")} вправо в обоих числах: " +
                    "${a.text} : ${b.text} = ${x.text} : ${b.unscaled}"
            } else {
                null
            }
        val digits = x.digits
        val dividendLength = digits.length
        val quotientDigits = StringBuilder()
        var current = 0L
        // Divides across every dividend digit, one quotient digit each with leading zeros kept,
        // leaving current as the remainder.
        for (c in digits) {
            current = current * 10 + (c - '0')
            quotientDigits.append(current / divisor)
            current %= divisor
        }
        // Keep appending zeros until the remainder is 0, a remainder repeats (a period),
        // or MAX_FRACTION_DIGITS digits after the comma are written.
        val fractionStart = x.int.length
        var appendedZeros = 0
        var period = -1
        // Maps a remainder to the quotient index its next digit will take; meeting it again means
        // the digits from that index repeat.
        val seenRemainders = mutableMapOf<Long, Int>()
        while (current != 0L) {
            // Example 1 : 3: remainder 1 is stored at index 1, gives digit 3 and remainder 1
            // again, so period is 1 and the quotient reads 0,(3).
            val seenAt = seenRemainders[current]
            if (seenAt != null) {
                period = seenAt
                break
            }
            // The limit is checked after the repeat check, so a period found at the limit still
            // wins; 1 : 17 repeats only after more than 10 digits and ends here.
            if (quotientDigits.length - fractionStart >= MAX_FRACTION_DIGITS) break
            seenRemainders[current] = quotientDigits.length

            // Each appended zero is a new dividend digit; appendedZeros tells the drawing how many
            // to add to the dividend row.
            current *= 10
            quotientDigits.append(current / divisor)
            current %= divisor
            appendedZeros++
        }
        // Leading zeros of the per-digit quotient are dropped, keeping 0 for a quotient below 1.
        val intPart = quotientDigits.substring(0, fractionStart).trimStart('0').ifEmpty { "0" }
        val fracPart = quotientDigits.substring(fractionStart)
        val end: End =
            when {
                // A zero remainder wins, then a found period; otherwise the digit limit was
                // reached.
                current == 0L -> End.Exact
                period >= 0 -> {
                    // repeatStart is the first repeating digit's offset in the fraction and is
                    // never negative, since remainders were recorded only after the dividend's own
                    // digits.
                    val repeatStart = period - fractionStart
                    End.Period(
                        "$intPart,${fracPart.substring(0, repeatStart)}" +
                            "(${fracPart.substring(repeatStart)})",
                    )
                }
                else -> End.Approximate("$intPart,$fracPart")
            }
        // Only the cut-off quotient uses ≈; a periodic one is shown with brackets, an exact one
        // through Decimal.plain.
        val result =
            when (end) {
                is End.Period -> "${a.text} : ${b.text} = ${end.quotient}"
                is End.Approximate -> "${a.text} : ${b.text} ≈ ${end.quotient}"
                else -> "${a.text} : ${b.text} = ${Decimal(intPart, fracPart).plain}"
            }
        // The dividend row is widened by the appended zeros, which LongDivision writes as PAD
        // cells.
        val widthX = dividendLength + appendedZeros
        val right = widthX + 2
        val quotientWidth = intPart.length + fracPart.length
        val builder = LayoutBuilder()
        builder.putDecimal(0, dividendLength, digits, x.scale)
        builder.putNumber(0, right + b.unscaled.length - 1, b.unscaled)
        builder.vLine(widthX + 1.5f, 0, 1)
        builder.hLine(0, widthX + 1.5f, right.toFloat() + maxOf(b.unscaled.length, quotientWidth))
        // The shift caption, when present, is the first step and is also passed to build.
        if (shiftNote != null) builder.step(shiftNote)
        // A zero dividend gets its 0 at once without running LongDivision.
        if (x.isZero()) {
            builder.step("Нуль при делении на любое число даёт 0.") {
                put(1, right, "0")
            }
        } else {
            // fractionStart tells LongDivision where the comma falls among the digits,
            // decimalField whether the dividend already had a comma.
            LongDivision(
                builder, digits, fractionStart, divisor, b.unscaled, right,
                decimalField = x.scale, appendedZeros = appendedZeros, end = end,
            ).run()
        }
        return builder.build(result, shiftNote)
    }

    /**
     * Draws one long division onto the shared builder: quotient digits go into row 1 from column
     * right, and subtractions stack downward two rows each. The End passed in must match the
     * digits and appendedZeros, since drawing stops only when all dividend columns are used.
     */
    private class LongDivision(
        private val builder: LayoutBuilder,
        private val digits: String,
        private val fractionStart: Int,
        private val divisor: Long,
        private val divisorText: String,
        private val right: Int,
        private val decimalField: Int,
        private val appendedZeros: Int,
        private val end: End,
    ) {
        /**
         * Dividend columns include the zeros appended after the real digits.
         */
        private val dividendLength = digits.length + appendedZeros

        /**
         * Positions past the real digits read as appended zeros.
         */
        private fun digitAt(index: Int): Int =
            if (index < digits.length) digits[index] - '0' else 0

        /**
         * from counts dividend columns used so far; quotientCount is the next quotient column
         * offset from right.
         */
        fun run() {
            var quotientCount = 0
            var commaPlaced = false
            val intPart = digits.substring(0, fractionStart)
            var from: Int
            var current: Long
            // When the integer part is below the divisor, the quotient opens with 0 and a comma,
            // and division continues from the first fraction column with the integer part as the
            // partial dividend.
            if (compareDigits(intPart, divisorText) < 0) {
                val intShown = intPart.trimStart('0').ifEmpty { "0" }
                builder.step(
                    "Целая часть $intShown меньше $divisorText — в частном 0, ставим запятую.",
                ) {
                    put(1, right, "0")
                    put(1, right, ",", CellKind.COMMA)
                }
                quotientCount = 1
                commaPlaced = true
                from = fractionStart
                current = intPart.toLong()
            } else {
                // Otherwise from grows until the leading digits reach the divisor: 120 : 4 takes
                // 12, so from is 2.
                from = 1
                while (digits.take(from).toLong() < divisor) from++
                current = digits.take(from).toLong()
                builder.step(
                    buildString {
                        append("Первое неполное делимое — $current")
                        // When more digits were taken than the divisor has, the caption says why
                        // the shorter prefix was not enough.
                        if (from > divisorText.length) {
                            append(" (${digits.take(divisorText.length)} меньше $divisorText)")
                        }
                        // One integer quotient digit comes from the first partial dividend and one
                        // from each later integer column: 120 : 4 gives 3 − 2 + 1 = 2.
                        val places = fractionStart - from + 1
                        append(
                            if (decimalField + appendedZeros > 0) {
                                ". В целой части частного будет " +
                                    "$places ${Places.plural(places, "цифра", "цифры", "цифр")}."
                            } else {
                                ". В частном будет " +
                                    "$places ${Places.plural(places, "цифра", "цифры", "цифр")}."
                            },
                        )
                    },
                )
            }
            var currentRow = 0
            // subCol is the column of the partial dividend's last digit, where its product and
            // difference are right-aligned.
            var subCol = from
            while (true) {
                var rest = current
                // A partial dividend below the divisor skips subtraction; its 0 in the quotient
                // was written when the digit was brought down.
                if (current >= divisor) {
                    val shownCurrent = current.toString()
                    val digit = current / divisor
                    val product = digit * divisor
                    val low = subCol - shownCurrent.length + 1
                    // qc, row and sc are copied into vals because a Kotlin lambda captures a var
                    // itself, not its value at this step.
                    val qc = quotientCount
                    val row = currentRow
                    val sc = subCol
                    builder.step(
                        "$shownCurrent : $divisorText — берём по $digit. " +
                            "$digit · $divisorText = $product.",
                    ) {
                        put(1, right + qc, "$digit")
                        // The minus goes at column 0 beside the dividend for the first
                        // subtraction, otherwise just left of the partial dividend.
                        put(row, if (row == 0) 0 else low - 1, "−", CellKind.SIGN)
                        putNumber(row + 1, sc, "$product")
                        hLine(row + 1, sc - "$product".length + 1, sc)
                    }
                    // Each subtraction takes two rows: the product, then the difference below it.
                    currentRow += 2
                    rest = current - product
                    val difference = rest
                    // A zero difference is written only in the last column, where it is the final
                    // remainder.
                    val showDifference = from == dividendLength
                    val srow = currentRow
                    builder.step("$shownCurrent − $product = $difference.") {
                        if (difference > 0 || showDifference) putNumber(srow, sc, "$difference")
                    }
                    quotientCount++
                }
                // Stops only after every dividend column, appended zeros included, is used; the
                // last caption then comes from End.
                if (from == dividendLength) {
                    builder.step(finalCaption(rest))
                    return
                }
                val index = from
                val carriedDigit = digitAt(index)
                val zero = index >= digits.length
                from++
                subCol = from
                // The next partial dividend is the difference with the next digit brought down;
                // after the zero-and-comma start, rest is the integer part itself.
                current = rest * 10 + carriedDigit
                val less = current < divisor
                // The quotient gets its comma when the first fraction column is brought down,
                // unless the zero-and-comma start already placed it.
                val firstFraction = index == fractionStart && !commaPlaced
                val qc = quotientCount
                val row = currentRow
                val col = subCol
                val value = current
                builder.step(
                    buildString {
                        append(
                            if (zero) {
                                "Приписываем к делимому 0 и сносим его: $value"
                            } else {
                                "Сносим $carriedDigit: $value"
                            },
                        )
                        if (less) append(" меньше $divisorText — в частном 0.") else append(".")
                        if (firstFraction) {
                            append(" Это первая цифра после запятой — ставим запятую в частном.")
                        }
                    },
                ) {
                    if (zero) {
                        put(0, col, "0", CellKind.PAD)
                        // A dividend without a comma gets one in column fractionStart when its
                        // first zero is appended.
                        if (decimalField == 0 && index == digits.length) {
                            put(0, fractionStart, ",", CellKind.COMMA)
                        }
                    }
                    // The quotient comma goes in the column of the last quotient digit written,
                    // right + qc − 1.
                    if (firstFraction) put(1, right + qc - 1, ",", CellKind.COMMA)
                    // The brought-down digit is drawn beside the difference only below a
                    // subtraction; a zero partial dividend shows it only in the last column.
                    if (row > 0 && (value > 0 || col == dividendLength)) put(row, col, "$carriedDigit")
                    // A partial dividend still below the divisor puts 0 in the quotient now, so
                    // the next pass skips subtraction.
                    if (less) put(1, right + qc, "0")
                }
                if (firstFraction) commaPlaced = true
                if (less) quotientCount++
            }
        }

        /**
         * Only Remainder looks at rest; the other endings were decided before drawing began.
         */
        private fun finalCaption(rest: Long): String =
            when (end) {
                End.Remainder ->
                    if (rest == 0L) {
                        "Остаток 0 — разделилось нацело."
                    } else {
                        "Остаток $rest."
                    }
                End.Exact ->
                    "Остаток 0 — деление закончено."
                is End.Period ->
                    "Остаток $rest уже был — дальше цифры частного повторяются: " +
                        "${end.quotient}."
                is End.Approximate ->
                    "Деление можно продолжать — останавливаемся на " +
                        "$MAX_FRACTION_DIGITS знаках " +
                        "после запятой: ≈ ${end.quotient}."
            }
    }
}
