package com.mitafen.privera.core.linsys

import androidx.compose.runtime.Immutable
import com.mitafen.privera.core.steps.FormulaLine

/**
 * Layout of a solved 2×2 system: the formula lines with their captions,
 * the answer, the system kind, the variable names, both equations as
 * lines and the solution (null when there is none).
 */
@Immutable
data class SystemLayout(
    val lines: List<FormulaLine>,
    val captions: List<String>,
    val answer: String,
    val kind: SystemKind,
    /** Short variable names. */
    val names: Pair<String, String>,
    /** Both equations as lines. */
    val graphLines: Pair<Line, Line>,
    val solution: Pair<Double, Double>?,
)
