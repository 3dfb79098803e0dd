package com.mitafen.privera.core.column

/** Неотрицательное десятичное число цифро-строкой: целая и дробная часть (с нулями). */
data class Decimal(val int: String, val frac: String) {
    val scale: Int get() = frac.length

    /** Целые цифры и дробные подряд. */
    val digits: String get() = int + frac

    fun isZero(): Boolean = digits.all { it == '0' }

    /** С запятой; дробная часть строго [scale] цифр — ведущие/хвостовые нули сохранены. */
    val text: String get() = if (frac.isEmpty()) int else "$int,$frac"

    /** То же, но без хвостовых нулей дроби («1,0»→«1», «1,50»→«1,5»). */
    val plain: String
        get() {
            val f = frac.trimEnd('0')
            return if (f.isEmpty()) int else "$int,$f"
        }

    /** Целое значение как только цифры (дробь смещена). */
    val unscaled: String get() = digits.trimStart('0').ifEmpty { "0" }

    companion object {
        /** Разбор вида «12,345». Бросает на мусоре. Пустой ввод → null. */
        fun parse(text: String): Decimal? {
            val comma = text.indexOf(',')
            val int = if (comma < 0) text else text.substring(0, comma)
            val frac = if (comma < 0) "" else text.substring(comma + 1)
            // A second comma stays in frac and fails this digit check.
            require((int + frac).all { it in '0'..'9' }) {
                "в числе только цифры и одна запятая: $text"
            }
            // This runs after require, so the input "," passes that check and returns null here.
            if (int.isEmpty() && frac.isEmpty()) return null
            // Only the integer part is trimmed: "007,50" becomes int "7" and frac "50", with scale
            // 2.
            return Decimal(int.trimStart('0').ifEmpty { "0" }, frac)
        }

        /** Число из цифр [digits] со смещенной дробью на [scale] цифр. */
        fun of(digits: String, scale: Int): Decimal {
            // Padding leaves at least one integer digit: of("5", 2) pads to "005", giving 0,05.
            val padded = digits.padStart(scale + 1, '0')
            val int = padded.dropLast(scale).trimStart('0').ifEmpty { "0" }
            return Decimal(int, padded.takeLast(scale))
        }
    }
}
