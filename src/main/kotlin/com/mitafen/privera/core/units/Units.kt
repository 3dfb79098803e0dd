/*
 * A fixed Russian-language catalogue of physical quantities and their units for a converter, built
 * once when the Units object is first used. Each MeasureUnit pairs a numeric factor to the
 * quantity's SI unit (toSi) with display text: a factor string using 10^{…} exponent notation, a
 * definition, a caption and, where the factor is a pure power of ten, that power. Decimal-prefixed
 * units come from prefixed, which derives all of these from the PREFIXES table and the dimension.
 * Others are written out by hand through custom or si. Callers read the list all or look up a
 * quantity through byId.
 */
package com.mitafen.privera.core.units

import kotlin.math.pow

/** Каталог величин и единиц измерения. */
object Units {

  /** Приставки СИ и русские названия; множитель равен 10 в степени показателя. */
  private val PREFIXES = mapOf(
    "Г" to (9 to "гига- — миллиард"),
    "М" to (6 to "мега- — миллион"),
    "к" to (3 to "кило- — тысяча"),
    "г" to (2 to "гекто- — сто"),
    "д" to (-1 to "деци- — десятая доля"),
    "с" to (-2 to "санти- — сотая доля"),
    "м" to (-3 to "милли- — тысячная доля"),
    "мк" to (-6 to "микро- — миллионная доля"),
    "н" to (-9 to "нано- — миллиардная доля"),
    "п" to (-12 to "пико- — триллионная доля"),
  )

  /** Показатель степени: отрицательный записывается через «−» (U+2212). */
  internal fun exponent(k: Int): String =
    if (k < 0) "\u2212" + (-k).toString() else k.toString()

  /**
   * Numeric counterpart of exponent: returns 10 raised to k as a Double, so k = 3 gives 1000.0 and
   * k = −6 gives 1e-6; prefixed uses it for toSi.
   */
  private fun ten(k: Int): Double = 10.0.pow(k)

  /**
   * Приставочная единица: степень десятки выводится из приставки.
   * [dim] — размерность величины (1 — длина, 2 — площадь, 3 — объём): для площади и объёма
   * множитель приставки возводится в степень размерности.
   */
  private fun prefixed(prefix: String, base: String, dim: Int = 1): MeasureUnit {
    // getValue throws NoSuchElementException for a prefix missing from PREFIXES, so each prefix
    // passed in must be one of its keys, including the two-letter key "мк". Note that the key "г"
    // means hecto here, which is why gram-based mass units are built with custom instead.
    val (p, meaning) = PREFIXES.getValue(prefix)
    // The decimal power scales with dimension, because the prefix applies to the length before
    // squaring or cubing. For example, "с" with dim = 2 gives −2 · 2 = −4, so 1 см² = 10^{−4} м²,
    // and "м" with dim = 3 gives −9 for мм³.
    val k = p * dim
    // Superscript appended to both the symbol and the text. Any dim other than 2 or 3, including
    // the default 1, adds nothing.
    val sign = when (dim) {
      2 -> "²"
      3 -> "³"
      else -> ""
    }
    // For length the prefix power is the whole story, for example "1 км = 10^{3} м". For area and
    // volume the text shows the intermediate step: "к" with dim = 2 yields "1 км² = (10^{3} м)² =
    // 10^{6} м²".
    val definition = if (dim == 1) {
      "1 $prefix$base = 10^{${exponent(k)}} $base"
    } else {
      "1 $prefix$base$sign = (10^{${exponent(p)}} $base)$sign = 10^{${exponent(k)}} $base$sign"
    }
    // The caption reuses the Russian meaning from PREFIXES. Only for dim 2 or 3 does it add why
    // the factor is squared or cubed, quoting the unprefixed power p. For example, "с" with dim =
    // 3 ends with "куб с ребром 1 см, то есть 10^{−2} м."
    val caption = if (dim == 1) {
      "Приставка $meaning."
    } else {
      "Приставка $meaning, но у ${if (dim == 2) "площади" else "объёма"} " +
        "множитель приставки возводится в ${if (dim == 2) "квадрат" else "куб"}: " +
        "1 $prefix$base$sign — ${if (dim == 2) "квадрат со стороной" else "куб с ребром"} " +
        "1 $prefix$base, то есть 10^{${exponent(p)}} $base."
    }
    // toSi, factor and power are all derived from the same k, so the numeric factor, its displayed
    // form and the stored power cannot disagree for prefixed units.
    return MeasureUnit(
      symbol = prefix + base + sign,
      toSi = ten(k),
      factor = "10^{${exponent(k)}}",
      definition = definition,
      caption = caption,
      power = k,
    )
  }

  /** Базовая единица СИ: коэффициент 1, степень десятки 0. */
  private fun si(symbol: String): MeasureUnit = MeasureUnit(symbol, 1.0, power = 0)

  /** Единица с собственным коэффициентом перевода в СИ. */
  private fun custom(
    symbol: String,
    toSi: Double,
    factor: String,
    definition: String?,
    caption: String?,
    power: Int? = null,
    approximate: Boolean = false,
  ): MeasureUnit = MeasureUnit(symbol, toSi, factor, definition, caption, power, approximate)

  /**
   * Declared as its own public property, not inline in the speed list, so it can be referenced
   * directly as well as through all. Its factor 1000/3600 ≈ 0.2778 is not a power of ten, so power
   * stays at custom's default of null. The same holds for every hand-written unit here whose
   * factor is not a pure power of ten (time units, м/мин, мм рт. ст., кВт·ч, эВ), while those that
   * are powers of ten state power explicitly. KMH must stay above all, since object properties
   * initialise in textual order and all reads it.
   */
  val KMH = custom(
    symbol = "км/ч",
    toSi = 1000.0 / 3600.0,
    factor = "1/3,6",
    definition = "1 км/ч = 1000 м / 3600 с = 1/3,6 м/с",
    caption = "В километре 1000 м, в часе 3600 с: 1 км/ч = 1000/3600 м/с, то есть в 3,6 раза меньше метра в секунду.",
  )

  /**
   * Built eagerly at object initialisation, after PREFIXES and KMH, which it depends on. For every
   * quantity here, both si and start name a symbol present in that quantity's own units list, and
   * ids are distinct. Units are written in the order they appear in each list, which is not always
   * largest to smallest (see density). Only мм рт. ст. is marked approximate. Its toSi is
   * 101300/760 ≈ 133.29, while its factor text shows the rounded 133,3. Temperature and angle
   * units are created with MeasureUnit directly, with toSi 1.0, and are distinguished by their
   * Quantity.Kind.
   */
  val all: List<Quantity> = listOf(
    Quantity(
      id = "length",
      title = "Длина",
      units = listOf(
        prefixed("к", "м"),
        si("м"),
        prefixed("д", "м"),
        prefixed("с", "м"),
        prefixed("м", "м"),
        prefixed("мк", "м"),
        prefixed("н", "м"),
      ),
      si = "м",
      start = "км",
    ),
    Quantity(
      id = "area",
      title = "Площадь",
      units = listOf(
        prefixed("к", "м", dim = 2),
        custom(
          symbol = "га",
          toSi = 10_000.0,
          factor = "10^{4}",
          definition = "1 га = 100 м · 100 м = 10^{4} м²",
          caption = "Гектар — квадрат со стороной 100 м.",
          power = 4,
        ),
        si("м²"),
        prefixed("д", "м", dim = 2),
        prefixed("с", "м", dim = 2),
        prefixed("м", "м", dim = 2),
      ),
      si = "м²",
      start = "см²",
    ),
    Quantity(
      id = "volume",
      title = "Объём",
      units = listOf(
        si("м³"),
        prefixed("д", "м", dim = 3),
        custom(
          symbol = "л",
          toSi = 1e-3,
          factor = "10^{\u22123}",
          definition = "1 л = 1 дм³ = 10^{\u22123} м³",
          caption = "Литр — это кубический дециметр.",
          power = -3,
        ),
        prefixed("с", "м", dim = 3),
        custom(
          symbol = "мл",
          toSi = 1e-6,
          factor = "10^{\u22126}",
          definition = "1 мл = 1 см³ = 10^{\u22126} м³",
          caption = "Миллилитр — это кубический сантиметр.",
          power = -6,
        ),
        prefixed("м", "м", dim = 3),
      ),
      si = "м³",
      start = "л",
    ),
    Quantity(
      id = "mass",
      title = "Масса",
      units = listOf(
        custom(
          symbol = "т",
          toSi = 1_000.0,
          factor = "10^{3}",
          definition = "1 т = 1000 кг = 10^{3} кг",
          caption = "В тонне тысяча килограммов.",
          power = 3,
        ),
        custom(
          symbol = "ц",
          toSi = 100.0,
          factor = "10^{2}",
          definition = "1 ц = 100 кг = 10^{2} кг",
          caption = "В центнере сто килограммов.",
          power = 2,
        ),
        si("кг"),
        custom(
          symbol = "г",
          toSi = 1e-3,
          factor = "10^{\u22123}",
          definition = "1 г = 10^{\u22123} кг",
          caption = "Единица СИ — килограмм, а приставки ставят к грамму: " +
            "грамм — тысячная доля килограмма.",
          power = -3,
        ),
        custom(
          symbol = "мг",
          toSi = 1e-6,
          factor = "10^{\u22126}",
          definition = "1 мг = 10^{\u22123} г = 10^{\u22126} кг",
          caption = "Миллиграмм — тысячная доля грамма, а грамм — тысячная доля килограмма.",
          power = -6,
        ),
      ),
      si = "кг",
      start = "г",
    ),
    Quantity(
      id = "time",
      title = "Время",
      units = listOf(
        custom(
          symbol = "сут",
          toSi = 86_400.0,
          factor = "86\u00A0400",
          definition = "1 сут = 24 ч = 24 · 3600 с = 86\u00A0400 с",
          caption = "В сутках 24 часа, в часе 3600 секунд.",
        ),
        custom(
          symbol = "ч",
          toSi = 3_600.0,
          factor = "3600",
          definition = "1 ч = 60 мин = 60 · 60 с = 3600 с",
          caption = "В часе 60 минут, в минуте 60 секунд.",
        ),
        custom(
          symbol = "мин",
          toSi = 60.0,
          factor = "60",
          definition = "1 мин = 60 с",
          caption = "В минуте 60 секунд.",
        ),
        si("с"),
        prefixed("м", "с"),
        prefixed("мк", "с"),
      ),
      si = "с",
      start = "мин",
    ),
    Quantity(
      id = "speed",
      title = "Скорость",
      units = listOf(
        KMH,
        si("м/с"),
        custom(
          symbol = "км/с",
          toSi = 1_000.0,
          factor = "10^{3}",
          definition = "1 км/с = 10^{3} м/с",
          caption = "В километре тысяча метров.",
          power = 3,
        ),
        custom(
          symbol = "см/с",
          toSi = 1e-2,
          factor = "10^{\u22122}",
          definition = "1 см/с = 10^{\u22122} м/с",
          caption = "Сантиметр — сотая доля метра.",
          power = -2,
        ),
        custom(
          symbol = "м/мин",
          toSi = 1.0 / 60.0,
          factor = "1/60",
          definition = "1 м/мин = 1 м / 60 с = 1/60 м/с",
          caption = "В минуте 60 секунд.",
        ),
      ),
      si = "м/с",
      start = "км/ч",
    ),
    Quantity(
      id = "density",
      title = "Плотность",
      units = listOf(
        si("кг/м³"),
        custom(
          symbol = "г/см³",
          toSi = 1_000.0,
          factor = "10^{3}",
          definition = "1 г/см³ = 10^{\u22123} кг / 10^{\u22126} м³ = 10^{3} кг/м³",
          caption = "Грамм — 10^{\u22123} кг, кубический сантиметр — 10^{\u22126} м³: делим одно на другое.",
          power = 3,
        ),
        custom(
          symbol = "т/м³",
          toSi = 1_000.0,
          factor = "10^{3}",
          definition = "1 т/м³ = 10^{3} кг/м³",
          caption = "В тонне тысяча килограммов.",
          power = 3,
        ),
        custom(
          symbol = "г/л",
          toSi = 1.0,
          factor = "1",
          definition = "1 г/л = 10^{\u22123} кг / 10^{\u22123} м³ = 1 кг/м³",
          caption = "Грамм — 10^{\u22123} кг, литр — 10^{\u22123} м³: множители сокращаются.",
          power = 0,
        ),
      ),
      si = "кг/м³",
      start = "г/см³",
    ),
    Quantity(
      id = "force",
      title = "Сила",
      units = listOf(
        prefixed("М", "Н"),
        prefixed("к", "Н"),
        si("Н"),
        prefixed("м", "Н"),
      ),
      si = "Н",
      start = "кН",
    ),
    Quantity(
      id = "pressure",
      title = "Давление",
      units = listOf(
        prefixed("М", "Па"),
        prefixed("к", "Па"),
        prefixed("г", "Па"),
        si("Па"),
        custom(
          symbol = "мм рт. ст.",
          toSi = 101_300.0 / 760.0,
          factor = "133,3",
          definition = "760 мм рт. ст. ≈ 101\u00A0300 Па, 1 мм рт. ст. ≈ 133,3 Па",
          caption = "Нормальное атмосферное давление — 760 мм рт. ст., или около 101\u00A0300 Па.",
          approximate = true,
        ),
      ),
      si = "Па",
      start = "кПа",
    ),
    Quantity(
      id = "energy",
      title = "Энергия",
      units = listOf(
        prefixed("М", "Дж"),
        prefixed("к", "Дж"),
        si("Дж"),
        custom(
          symbol = "кВт·ч",
          toSi = 3_600_000.0,
          factor = "3,6 · 10^{6}",
          definition = "1 кВт·ч = 1000 Вт · 3600 с = 3,6 · 10^{6} Дж",
          caption = "Киловатт-час — работа мощности 1 кВт за час.",
        ),
        custom(
          symbol = "эВ",
          toSi = 1.6e-19,
          factor = "1,6 · 10^{\u221219}",
          definition = "1 эВ = 1,6 · 10^{\u221219} Дж",
          caption = "Электронвольт — энергия, которую заряд электрона получает, пройдя напряжение 1 В.",
        ),
      ),
      si = "Дж",
      start = "кДж",
    ),
    Quantity(
      id = "power",
      title = "Мощность",
      units = listOf(
        prefixed("М", "Вт"),
        prefixed("к", "Вт"),
        si("Вт"),
        prefixed("м", "Вт"),
      ),
      si = "Вт",
      start = "кВт",
    ),
    Quantity(
      id = "current",
      title = "Сила тока",
      units = listOf(
        prefixed("к", "А"),
        si("А"),
        prefixed("м", "А"),
        prefixed("мк", "А"),
      ),
      si = "А",
      start = "мА",
    ),
    Quantity(
      id = "voltage",
      title = "Напряжение",
      units = listOf(
        prefixed("к", "В"),
        si("В"),
        prefixed("м", "В"),
        prefixed("мк", "В"),
      ),
      si = "В",
      start = "кВ",
    ),
    Quantity(
      id = "resistance",
      title = "Сопротивление",
      units = listOf(
        prefixed("М", "Ом"),
        prefixed("к", "Ом"),
        si("Ом"),
        prefixed("м", "Ом"),
      ),
      si = "Ом",
      start = "кОм",
    ),
    Quantity(
      id = "charge",
      title = "Заряд",
      units = listOf(
        si("Кл"),
        prefixed("м", "Кл"),
        prefixed("мк", "Кл"),
        prefixed("н", "Кл"),
      ),
      si = "Кл",
      start = "мкКл",
    ),
    Quantity(
      id = "capacitance",
      title = "Ёмкость",
      units = listOf(
        si("Ф"),
        prefixed("м", "Ф"),
        prefixed("мк", "Ф"),
        prefixed("н", "Ф"),
        prefixed("п", "Ф"),
      ),
      si = "Ф",
      start = "мкФ",
    ),
    Quantity(
      id = "frequency",
      title = "Частота",
      units = listOf(
        prefixed("Г", "Гц"),
        prefixed("М", "Гц"),
        prefixed("к", "Гц"),
        si("Гц"),
      ),
      si = "Гц",
      start = "кГц",
    ),
    // Шкалы температуры различаются сдвигом нуля, а не десятичным множителем,
    // поэтому у величины отдельный вид.
    Quantity(
      id = "temperature",
      title = "Температура",
      units = listOf(
        MeasureUnit("°C", toSi = 1.0),
        si("К"),
      ),
      si = "К",
      start = "°C",
      kind = Quantity.Kind.TEMPERATURE,
    ),
    // Градус и радиан связаны не десятичным множителем, поэтому у величины отдельный вид.
    Quantity(
      id = "angle",
      title = "Угол",
      units = listOf(
        MeasureUnit("°", 1.0),
        si("рад"),
      ),
      si = "рад",
      start = "°",
      kind = Quantity.Kind.ANGLE,
    ),
  )

  /**
   * Linear scan over all returning the first quantity with a matching id, or null when none
   * matches. Since the ids in all are distinct, the first match is the only one.
   */
  fun byId(id: String): Quantity? = all.firstOrNull { it.id == id }
}
