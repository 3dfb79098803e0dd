/*
 * Builds the display facts for one element from its atomic number z. of takes mass and stability
 * from Elements.all, name, reading, electronegativity and oxidation states from ElementFactsTable,
 * position and block from PeriodicLayout, and shells from ElectronConfiguration, then packs them
 * into an ElementCard.
 */
package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.Piece
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Карточка элемента: набор фактов об атоме по его номеру. */
object PeriodicCard {

    /** Имя и номер элемента для озвучивания. */
    fun spokenName(z: Int): String = "${ElementFactsTable.of(z).name}, $z"

    /** Масса строкой для экрана: у устойчивого элемента — с десятичной
     *  запятой, у неустойчивого — округлённое массовое число в скобках. */
    fun formatMass(element: Element): String =
        if (!element.stable) "[${element.mass.roundToLong()}]"
        else {
            // Keeps four significant digits for masses below 1000 by picking the decimal places
            // from the integer part. For example, 196.97 gives digits 1, scale 10, r 1970, shown
            // as 197,0, and 1.008 gives digits 3, r 1008, shown as 1,008.
            val v = element.mass
            // четыре значащие цифры
            val digits = when { v >= 100 -> 1; v >= 10 -> 2; else -> 3 }
            var scale = 1L; repeat(digits) { scale *= 10 }
            // The fraction is r % scale padded with leading zeros, so r 1005 at scale 1000 prints
            // 1,005 rather than 1,5.
            val r = (v * scale).roundToLong()
            "${r / scale},${(r % scale).toString().padStart(digits, '0')}"
        }

    fun of(z: Int): ElementCard {
        // z is 1-based, and any z outside the table size makes this index throw.
        val element = Elements.all[z - 1]
        val facts = ElementFactsTable.of(z)

        // Stable elements show Ar with a subscript r, the formatted mass and the value used in
        // calculations, while unstable ones show only the rounded mass number.
        val mass: List<Piece> =
            if (element.stable) listOf(
                Piece.Plain("A"), Piece.Sub("r"),
                Piece.Plain(" = ${formatMass(element)}, " +
                    "в расчётах ${MolarCalculator.number(element.schoolMass)}"),
            )
            else listOf(Piece.Plain(
                "Массовое число самого устойчивого изотопа — ${element.mass.roundToLong()}"))

        return ElementCard(
            number = z,
            symbol = element.symbol,
            name = facts.name,
            reading = facts.reading,
            mass = mass,
            position = position(z),
            nature = nature(z),
            shells = "Электронные слои: " +
                ElectronConfiguration.shells(z).joinToString(", "),
            configuration = ElectronConfiguration.pieces(z),
            configurationNote =
                if (z >= 104)
                    "Конфигурация расчётная" else null,
            particles = particles(element),
            electronegativity = facts.electronegativity
                ?.let { "Электроотрицательность $it" },
            radius = AtomicRadii.of(z)
                ?.let { "Расчётный радиус атома $it пм" },
            oxidation = facts.oxidationStates?.let { oxidation(it) },
        )
    }

    private val ROMAN = listOf("I", "II", "III", "IV", "V", "VI", "VII", "VIII")

    fun position(z: Int): String {
        val p = PeriodicLayout.period(z)
        val c = PeriodicLayout.short(z)
        // Rows 11 and 12 of the short layout are the lanthanide and actinide rows. Any other row
        // needs group in 1..8 for the Roman numeral lookup.
        return when (c.row) {
            11 -> "$p период, лантаноиды (III группа, побочная подгруппа)"
            12 -> "$p период, актиноиды (III группа, побочная подгруппа)"
            else -> {
                val sub = if (c.main) "главная подгруппа" else "побочная подгруппа"
                "$p период, ${ROMAN[c.group - 1]} группа, $sub " +
                    "(${PeriodicLayout.longGroup(z)} группа)"
            }
        }
    }

    private fun nature(z: Int): String {
        val kind = when (PeriodicLayout.kind(z)) {
            ElementKind.METAL -> "металл"
            ElementKind.NONMETAL -> "неметалл"
            ElementKind.NOBLE_GAS -> "благородный газ"
        }
        return "${PeriodicLayout.block(z).name.lowercase()}-элемент, $kind"
    }

    private fun particles(element: Element): String {
        val z = element.number
        // Число нейтронов — по округлённой массе.
        val neutrons = element.mass.roundToInt() - z
        val tail = if (element.stable) "" else " (у самого устойчивого изотопа)"
        return "Протонов $z, электронов $z, нейтронов $neutrons$tail"
    }

    private fun oxidation(states: List<Int>): String =
        if (states.isEmpty()) "В соединениях не встречается"
        else "Степени окисления: " + states.joinToString(", ") {
            // Positive states get a plus and negative ones the U+2212 minus sign, so [-2, 0, 4]
            // reads −2, 0, +4.
            if (it > 0) "+$it" else if (it < 0) "\u2212${-it}" else "0"
        }
}
