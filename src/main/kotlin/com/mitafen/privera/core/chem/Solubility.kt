package com.mitafen.privera.core.chem

/**
 * Растворимость вещества в воде: буква для клетки таблицы растворимости [letter]
 * и словесное описание [word]. [NONE] — вещество разлагается в водной среде.
 */
enum class Solubility(val letter: String, val word: String) {
    SOLUBLE("Р", "растворимо в воде"),
    SLIGHTLY("М", "малорастворимо"),
    INSOLUBLE("Н", "нерастворимо"),
    NONE("—", "в водной среде разлагается"),
    /**
     * UNKNOWN differs from NONE: it means no data on existence, not decomposition.
     */
    UNKNOWN("?", "нет достоверных сведений о существовании"),
}
