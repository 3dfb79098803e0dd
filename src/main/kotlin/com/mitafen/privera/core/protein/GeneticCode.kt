package com.mitafen.privera.core.protein

/**
 * Таблица генетического кода. Порядок оснований: У, Ц, А, Г.
 */
object GeneticCode {
    /**
     * TABLE builds codons from positions in this string, so reordering it changes every codon's
     * meaning.
     */
    const val BASES = "УЦАГ"
    const val STOP = "стоп"

    /** Строка на каждый первый нуклеотид: 16 аминокислот по второму и третьему. */
    private val BLOCKS = listOf(
        "Фен Фен Лей Лей Сер Сер Сер Сер Тир Тир $STOP $STOP Цис Цис $STOP Трп",
        "Лей Лей Лей Лей Про Про Про Про Гис Гис Глн Глн Арг Арг Арг Арг",
        "Иле Иле Иле Мет Тре Тре Тре Тре Асн Асн Лиз Лиз Сер Сер Арг Арг",
        "Вал Вал Вал Вал Ала Ала Ала Ала Асп Асп Глу Глу Гли Гли Гли Гли",
    )

    /** Кодон → аминокислота или стоп. */
    private val TABLE: Map<String, String> = buildMap {
        for ((first, block) in BLOCKS.withIndex()) {
            for ((index, acid) in block.split(' ').withIndex()) {
                // Within a row, index / 4 picks the second base and index % 4 the third. For
                // example, index 9 in the first row gives УАЦ → Тир.
                put("" + BASES[first] + BASES[index / 4] + BASES[index % 4], acid)
            }
        }
    }

    /** Краткое имя аминокислоты → полное. */
    val NAMES: Map<String, String> = linkedMapOf(
        "Фен" to "фенилаланин",
        "Лей" to "лейцин",
        "Сер" to "серин",
        "Тир" to "тирозин",
        "Цис" to "цистеин",
        "Трп" to "триптофан",
        "Про" to "пролин",
        "Гис" to "гистидин",
        "Глн" to "глутамин",
        "Арг" to "аргинин",
        "Иле" to "изолейцин",
        "Мет" to "метионин",
        "Тре" to "треонин",
        "Асн" to "аспарагин",
        "Лиз" to "лизин",
        "Вал" to "валин",
        "Ала" to "аланин",
        "Асп" to "аспарагиновая кислота",
        "Глу" to "глутаминовая кислота",
        "Гли" to "глицин",
    )

    /**
     * Throws for anything outside the 64 codons, including lowercase letters.
     */
    fun acid(codon: String): String = TABLE.getValue(codon)

    /**
     * Insertion order follows BLOCKS, from УУУ first to ГГГ last.
     */
    val codons: List<String> get() = TABLE.keys.toList()

    /** Находит аминокислоту по введённому тексту. Без учёта регистра, по краткому или полному имени. */
    fun find(text: String): String? {
        // ё is folded to е on both sides, so either spelling matches.
        val query = text.trim().lowercase().replace('ё', 'е')
        if (query.isEmpty()) return null
        // Returns the short name, which is the form TABLE and genitive use. Returns null on no
        // match or blank input.
        return NAMES.entries.firstOrNull { (short, full) ->
            query == short.lowercase() || query == full.replace('ё', 'е')
        }?.key
    }

    /** Полное название в родительном падеже. */
    fun genitive(acid: String): String {
        val full = NAMES.getValue(acid)
        return if (full.endsWith(" кислота")) {
            // For example, "аспарагиновая кислота" becomes "аспарагиновой кислоты".
            full.removeSuffix("ая кислота") + "ой кислоты"
        } else {
            // Other names take "а": "лейцин" becomes "лейцина".
            full + "а"
        }
    }
}
