/*
 * Names the place of a digit in Russian, from one word list per three-place class, and picks a
 * word form for a count. Zero and up are integer places; negative positions are places after the
 * comma.
 */
package com.mitafen.privera.core.column

/** Названия разрядов и выбор формы слова по числу. */
object Places {
    private val units = listOf("Единицы", "Тысячи", "Миллионы", "Миллиарды",
        "Триллионы", "Квадриллионы", "Квинтиллионы", "Секстиллионы")
    private val ofClass = listOf("", " тысяч", " миллионов", " миллиардов",
        " триллионов", " квадриллионов", " квинтиллионов", " секстиллионов")
    private val fractionClasses = listOf("", "тысячные", "миллионные", "миллиардные",
        "триллионные", "квадриллионные", "квинтиллионные", "секстиллионные", "септиллионные")

    /** position >= 0 — разряды целой части, position < 0 — разряды после запятой. */
    fun place(position: Int): String {
        if (position < 0) {
            val n = -position
            val name = when {
                n == 1 -> "десятые"
                n == 2 -> "сотые"
                // Example: position -4 gives n = 4 and n / 3 = 1, so the result is
                // "Десятитысячные". The list covers n up to 26.
                n % 3 == 0 -> fractionClasses[n / 3]
                n % 3 == 1 -> "десяти" + fractionClasses[n / 3]
                else -> "сто" + fractionClasses[n / 3]
            }
            return name.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.uppercase() } ?: name
        }
        // Example: position 4 gives class 1 and remainder 1, so "Десятки тысяч". The lists cover
        // positions up to 23.
        val cls = position / 3
        return when (position % 3) {
            0 -> units[cls]
            1 -> "Десятки" + ofClass[cls]
            else -> "Сотни" + ofClass[cls]
        }
    }

    /**
     * 21 gives one, 23 gives few, and 11 to 14 give many.
     */
    fun plural(count: Int, one: String, few: String, many: String): String = when {
        count % 10 == 1 && count % 100 != 11 -> one
        count % 10 in 2..4 && count % 100 !in 12..14 -> few
        else -> many
    }
}
