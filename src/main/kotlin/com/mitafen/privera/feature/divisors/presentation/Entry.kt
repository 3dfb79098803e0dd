package com.mitafen.privera.feature.divisors.presentation

import com.mitafen.privera.core.divisors.DivisorsBlock
import com.mitafen.privera.core.steps.FormulaLine

/** Запис переліку дій: блок або рядок формули з номером кроку. */
sealed interface Entry {
    val step: Int

    data class Block(val block: DivisorsBlock, override val step: Int) : Entry
    /**
     * Step is read from the formula line, so the two cannot disagree.
     */
    data class Line(val line: FormulaLine) : Entry {
        override val step: Int get() = line.step
    }
}
