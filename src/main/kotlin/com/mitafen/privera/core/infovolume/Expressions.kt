/*
 * Parses an input field's text into an exact fraction plus a display string. parse removes
 * whitespace and passes the string to a Reader, whose methods go sum → product → power → number,
 * each moving the shared cursor i. Every error is thrown as Reject tagged with the field.
 */
package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.quadratic.Fraction

/**
 * Выражения в полях: вместо готового числа можно записать произведение
 * «8 · 8», степень «2^19» или сумму «26 + 10».
 *
 * Грамматика: сумма из произведений, произведение из степеней, степень из чисел;
 * степень крепче произведения (`2^3 · 8` — это 64, не 4096); ноль и отрицательное
 * число поля не принимают.
 */
object Expressions {

  /**
   * Latin and Cyrillic x in both cases, as well as dot and cross signs, all count as
   * multiplication.
   */
  private val TIMES = setOf('·', '*', 'x', 'X', 'х', 'Х', '×', '⋅')

  /**
   * Разбирает выражение поля. Пустая строка (или одни пробелы) — `null`;
   * что не число или не больше нуля — [Reject].
   */
  fun parse(text: String, field: InfoField): Parsed? {
    val s = text.filterNot { it.isWhitespace() }
    if (s.isEmpty()) return null
    val p = Reader(s, field)
    val result = p.sum()
    // The reader stops at the first character it cannot use, so "8-3" leaves "-3" unread and is
    // refused here, as is "2^3^2" at its second caret.
    if (!p.end) throw Reject("«${text.trim()}» — не число: можно писать произведение «64 · 40», степень «2^19» и сумму «26 + 10».", field)
    // This is checked on the whole result, so "0 · 5" is refused while "2^0" gives 1 and passes.
    if (result.value.negative || result.value.isZero) {
      throw Reject("Нужно число больше нуля.", field)
    }
    return result
  }

  private class Reader(val s: String, val field: InfoField) {
    var i = 0
    val end: Boolean get() = i == s.length

    fun sum(): Parsed {
      val terms = mutableListOf(product())
      while (!end && s[i] == '+') {
        i++
        terms.add(product())
      }
      // A lone term is returned unchanged and keeps its entered flag; a real sum is marked false.
      if (terms.size == 1) return terms[0]
      val value = terms.fold(Fraction.ZERO) { acc, t -> acc + t.value }
      return Parsed(value, terms.joinToString(" + ") { it.shown }, false)
    }

    fun product(): Parsed {
      val factors = mutableListOf(power())
      while (!end && s[i] in TIMES) {
        i++
        factors.add(power())
      }
      if (factors.size == 1) return factors[0]
      val value = factors.fold(Fraction.ONE) { acc, t -> acc * t.value }
      return Parsed(value, factors.joinToString(" · ") { it.shown }, false)
    }

    fun power(): Parsed {
      val base = number()
      if (end || s[i] != '^') return base
      i++
      val exp = number()
      // "2^1,5" is refused because its exponent is not whole; an exponent of 0 leaves the value at
      // ONE.
      if (!exp.value.isInteger || exp.value.num > 62) {
        throw Reject("Показатель степени — целое число до 62.", field)
      }
      var value = Fraction.ONE
      repeat(exp.value.num.toInt()) { value *= base.value }
      return Parsed(value, "${base.shown}^{${exp.shown}}", false)
    }

    fun number(): Parsed {
      val start = i
      while (!end && s[i].isDigit()) i++
      val whole = s.substring(start, i)
      var frac = ""
      // A comma or dot counts only after digits, so ".5" leaves whole empty and is refused below.
      if (!end && (s[i] == ',' || s[i] == '.') && whole.isNotEmpty()) {
        val dot = i
        i++
        while (!end && s[i].isDigit()) i++
        frac = s.substring(dot + 1, i)
        if (frac.isEmpty()) throw Reject("После запятой нужны цифры.", field)
      }
      if (whole.isEmpty()) {
        val got = if (end) "конец записи" else "«${s[i]}»"
        throw Reject("Ожидалось число, а встретился $got.", field)
      }
      // With these limits the joined digits number at most 16, which fits in Long before toLong
      // runs.
      if (whole.length > 12 || frac.length > 4) {
        throw Reject("Не больше 12 цифр до запятой и 4 после.", field)
      }
      // For "3,25", whole is "3" and frac is "25", so denom becomes 100, giving Fraction.of(325,
      // 100).
      var denom = 1L
      repeat(frac.length) { denom *= 10 }
      val value = Fraction.of((whole + frac).toLong(), denom)
      // Число, записанное прямо в поле, помечается как введённое.
      return Parsed(value, number(value), true)
    }
  }
}
