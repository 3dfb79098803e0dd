package com.mitafen.privera.core.fano

/**
 * Лист дерева Фано: код, вид листа ([Kind.GIVEN], [Kind.NEW] или [Kind.FREE])
 * и подпись, по умолчанию пустая.
 */
data class TreeLeaf(
    val code: String,
    val kind: Kind,
    val label: String = "",
) {
    /**
     * An exhaustive when over Kind must handle all three values or use else.
     */
    enum class Kind { GIVEN, NEW, FREE }
}
