package com.mitafen.privera.core.protein

/** Роль цепи нуклеиновой кислоты. */
enum class ChainRole(val title: String) {
    /**
     * Each title is a ready Russian label.
     */
    SENSE("Смысловая"),
    TEMPLATE("Матричная"),

    /** Нить не указана. */
    UNKNOWN("Не указано"),

    /** Цепь РНК. */
    RNA("РНК"),
}
