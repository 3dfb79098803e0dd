/*
 * Bundles a lens scene with formula lines, captions and conclusion bullets about the image.
 */
package com.mitafen.privera.core.lens

import com.mitafen.privera.core.steps.FormulaLine

data class LensLayout(
    val scene: LensScene,
    val lines: List<FormulaLine>,
    val captions: List<String>,
    /** Conclusion bullets about the image. */
    val answer: List<String>,
)
