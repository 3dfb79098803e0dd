package com.mitafen.privera.core.subnet

/**
 * Чистая арифметика IPv4 + парсинг адресов и масок строго по правилам калькулятора.
 *
 * Адреса и маски представлены как [Long] (беззнаковые 32-битные в диапазоне 0..2³²−1).
 */
object Ipv4 {

    const val FULL: Long = 0xFFFF_FFFFL

    /** Допустимые значения байта маски. */
    val MASK_BYTES = listOf(0, 128, 192, 224, 240, 248, 252, 254, 255)

    sealed interface Parsed {
        data class Ok(val value: Long) : Parsed
        data class Bad(val message: String, val incomplete: Boolean) : Parsed
    }

    sealed interface ParsedMask {
        data class Ok(val mask: Mask) : ParsedMask

        data class Bad(val message: String, val incomplete: Boolean) : ParsedMask
    }

    /** Маска с префиксом [prefix]; [byCount] — задана числом единиц, а не четырьмя числами. */
    data class Mask(val prefix: Int, val byCount: Boolean)

    // ---- Базовые операции ----

    fun mask(prefix: Int): Long =
        if (prefix == 0) 0L else (FULL shl (32 - prefix)) and FULL

    /** Байт с номером [index] (0 — старший, 3 — младший). */
    fun byte(value: Long, index: Int): Int =
        ((value shr (24 - 8 * index)) and 0xFF).toInt()

    /** `a.b.c.d` — формат выдачи калькулятора. */
    fun format(value: Long): String =
        (0..3).joinToString(".") { byte(value, it).toString() }

    /** Десятичные байты подряд, без точек. */
    fun noDots(value: Long): String =
        (0..3).joinToString("") { byte(value, it).toString() }

    /** Десятичные байты из диапазона `bytes`, через точку. */
    fun decimal(value: Long, bytes: IntRange): String =
        bytes.joinToString(".") { byte(value, it).toString() }

    /**
     * Биты байтов `bytes`, по 8 на байт. Байты разделены точкой, а на границе, где
     * номер бита равен [split], — трубой; если [split] попадает внутрь байта,
     * труба ставится внутри него (напр. `11111011|11111111|0`).
     */
    fun bits(value: Long, bytes: IntRange, split: Int?): String = buildString {
        for (b in bytes) {
            if (b != bytes.first) append(if (split == 8 * b) '|' else '.')
            for (i in 0 until 8) {
                // A pipe at bit 0 of a byte is written by the separator above instead of a dot.
                if (i != 0 && split == 8 * b + i) append('|')
                append(if ((value shr (31 - (8 * b + i))) and 1 == 1L) '1' else '0')
            }
        }
    }

    /**
     * Длина общего начала ДВОИЧНЫХ записей `a` и `b`, 0..32. Общие старшие биты
     * переходят границу байта — `172.17.0.0 | 172.17.38.255` → 18, а не 16.
     */
    fun commonPrefix(a: Long, b: Long): Int {
        val x = (a xor b) and FULL
        return if (x == 0L) 32 else x.toInt().countLeadingZeroBits()
    }

    /** Двоичное значение позиции [position] (0..31) в байте: 128 64 32 … 1. */
    fun bitValue(position: Int): Int = 1 shl (7 - position % 8)

    /**
     * Only the low 32 bits are counted.
     */
    private fun Long.countOneBitsLong(): Int = (this and FULL).toInt().countOneBits()

    fun ones(value: Long): Int = value.countOneBitsLong()

    // ---- Парсинг адреса ----

    private fun clean(text: String): String =
        text.trim().replace(',', '.').replace(" ", "")

    fun parse(text: String, what: String, isMask: Boolean = false): Parsed {
        val s = clean(text)
        val prefix = if (isMask) "В маске" else "В адресе"
        val inAddr = if (isMask) "маски" else "адреса"
        if (s.isEmpty()) return Parsed.Bad("Введите $what", incomplete = true)
        if (s.any { it != '.' && it !in '0'..'9' }) return Parsed.Bad("$prefix только цифры и точки", incomplete = false)

        val parts = s.split('.')
        // лишние части (4 точки и больше) → "четыре числа"
        if (parts.size > 4) return Parsed.Bad("$prefix четыре числа через точку", incomplete = false)
        // две точки подряд / точка в начале → ошибка формата
        if (parts.dropLast(1).any { it.isEmpty() }) return Parsed.Bad("$prefix четыре числа через точку", incomplete = false)
        // больше 3 цифр или число больше 255 — ошибка 0–255
        if (parts.any { it.length > 3 || (it.isNotEmpty() && it.toInt() > 255) }) {
            return Parsed.Bad("Каждое число $inAddr — от 0 до 255", incomplete = false)
        }
        // меньше четырёх чисел или пустая последняя часть — ввод ещё не закончен
        if (parts.size < 4 || parts.last().isEmpty()) {
            return Parsed.Bad("$prefix четыре числа через точку", incomplete = true)
        }
        val value = parts.fold(0L) { acc, p -> acc * 256 + p.toInt() }
        return Parsed.Ok(value)
    }

    // ---- Парсинг маски ----

    fun parseMask(text: String): ParsedMask {
        val s = clean(text)
        if (s.isEmpty()) return ParsedMask.Bad("Введите маску: 255.255.240.0 или число единиц, /20", incomplete = true)

        // A leading «/» forces the count form, so "/255.0" fails the digit check.
        val dotted = !s.startsWith("/") && s.contains('.')
        if (dotted) {
            return when (val p = parse(s, "маску", isMask = true)) {
                is Parsed.Bad -> ParsedMask.Bad(p.message, p.incomplete)
                is Parsed.Ok -> {
                    val bytes = (0..3).map { byte(p.value, it) }
                    if (bytes.any { it !in MASK_BYTES }) {
                        return ParsedMask.Bad("Байт маски — одно из чисел ${MASK_BYTES.joinToString(", ")}", incomplete = false)
                    }
                    val firstNonFF = bytes.indexOfFirst { it != 255 }
                    if (firstNonFF >= 0 && bytes.drop(firstNonFF + 1).any { it != 0 }) {
                        return ParsedMask.Bad("В маске сначала единицы, потом нули: после байта меньше 255 идут только нули", incomplete = false)
                    }
                    ParsedMask.Ok(Mask(p.value.countOneBitsLong(), byCount = false))
                }
            }
        }

        // форма без точек: число единиц
        val digits = s.removePrefix("/")
        if (digits.isEmpty()) return ParsedMask.Bad("После «/» — число единиц в маске", incomplete = true)
        if (digits.any { it !in '0'..'9' } || digits.length > 3) {
            return ParsedMask.Bad("Маска — четыре числа через точку или число единиц: /20", incomplete = false)
        }
        val n = digits.toInt()
        if (n > 32) {
            return if (s.startsWith("/")) {
                ParsedMask.Bad("Единиц в маске — от 0 до 32", incomplete = false)
            } else {
                // Without «/», a number up to 255 may be the first byte of a dotted mask still
                // being typed, such as 255 before ".255.240.0", so it is only marked incomplete.
                ParsedMask.Bad("Маска — четыре числа через точку или число единиц: /20", incomplete = n <= 255)
            }
        }
        return ParsedMask.Ok(Mask(n, byCount = true))
    }
}
