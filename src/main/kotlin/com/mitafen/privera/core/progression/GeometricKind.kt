/*
 * Two kinds of geometric progression problem, each with a display title.
 */
package com.mitafen.privera.core.progression

/** Вид геометрической задачи. */
enum class GeometricKind(val title: String) {
    FINITE("n членов"),
    INFINITE("Бесконечная"),
}
