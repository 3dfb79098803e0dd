package com.mitafen.privera.core.lens

/**
 * Values stay as typed strings, so any of them may be empty or non-numeric.
 */
data class LensInput(
    val kind: LensKind = LensKind.CONVERGING,
    val mode: FocusMode = FocusMode.FOCUS,
    val focus: String = "10",      // F or D per `mode`
    val distance: String = "15",   // d
    val height: String = "",       // optional h
)
