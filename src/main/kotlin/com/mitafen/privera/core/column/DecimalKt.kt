@file:JvmName("DecimalKt")

package com.mitafen.privera.core.column

/**
 * Сравнение цифро-строк как чисел (ведущие нули снимаются).
 * Больше нуля — первое больше; 0 — равны; меньше нуля — первое меньше.
 */
fun compareDigits(x: String, y: String): Int {
    val a = x.trimStart('0')
    val b = y.trimStart('0')
    // Once leading zeros are gone, equal lengths make character order match numeric order, and ""
    // equals "0".
    return if (a.length != b.length) a.length.compareTo(b.length) else a.compareTo(b)
}

/** Цифра разряда от правого края строки (0 — самый младший); null за краем. */
fun String.digitAt(position: Int): Int? =
    if (position in indices) this[lastIndex - position].digitToInt() else null
