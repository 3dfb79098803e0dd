package com.mitafen.privera.core.stats

/** Which workflow the Statistics screen shows. */
enum class StatsMode(val title: String) {
    /**
     * Each title is the Russian label shown for its mode.
     */
    SERIES("Ряд"),
    FREQUENCY("Частоты"),
    MISSING("Пропуск"),
}
