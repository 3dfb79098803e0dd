/*
 * Selects which progression the solver handles.
 */
package com.mitafen.privera.core.progression

enum class ProgressionMode(val title: String) {
    ARITHMETIC("Арифметическая"),
    GEOMETRIC("Геометрическая"),
}
