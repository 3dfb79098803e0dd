package com.mitafen.privera.core.fano

/**
 * Режим задачи на код Фано; [title] — подпись режима.
 */
enum class FanoMode(val title: String) {
    /**
     * The order of the entries sets their ordinal values and the order of entries.
     */
    NEW("Новые коды"),
    WORD("Слово"),
    DECODE("Расшифровка"),
}
