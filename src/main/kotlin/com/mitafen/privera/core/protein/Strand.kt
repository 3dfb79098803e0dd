package com.mitafen.privera.core.protein

/** Цепь нуклеиновой кислоты. */
data class Strand(
    val name: String,
    val bases: String,
    /** true — цепь в прямом направлении 5′→3′, false — в обратном 3′→5′. */
    val forward: Boolean,
    /** Выделяемые диапазоны позиций. */
    val marks: List<IntRange> = emptyList(),
) {
    /**
     * Example: forward "АТГ" gives "5′-АТГ-3′", so bases start at index 3, matching offset.
     */
    val text: String get() = if (forward) "5′-$bases-3′" else "3′-$bases-5′"

    /** Длина префикса «5′-»/«3′-» в [text]. */
    val offset: Int get() = 3
}
