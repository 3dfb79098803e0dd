/*
 * Lists the three task kinds, each paired with its display title.
 */
package com.mitafen.privera.core.protein

enum class ProteinTask(val title: String) {
    PROTEIN("Белок"),
    TRNA("тРНК"),
    HAIRPIN("Шпилька"),
}
