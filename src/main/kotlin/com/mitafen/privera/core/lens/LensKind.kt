/*
 * Enumerates the two lens types, each with a Russian display title.
 */
package com.mitafen.privera.core.lens

/** Lens type. */
enum class LensKind(val title: String) {
    CONVERGING("Собирающая"),
    DIVERGING("Рассеивающая"),
}
