package com.mitafen.privera.feature.analysis.presentation

import com.mitafen.privera.core.calculus.AnalysisBlock
import com.mitafen.privera.core.steps.FormulaLine

/**
 * Запис покрокового розв'язку: етап, рядок формули або рядок знаків;
 * `step` — номер кроку запису.
 */
internal sealed interface Entry {
    /**
     * Each case forwards `step` from what it wraps, so all three kinds share one step numbering.
     */
    val step: Int

    data class Stage(val block: AnalysisBlock.Stage) : Entry {
        override val step: Int get() = block.step
    }

    data class Line(val line: FormulaLine) : Entry {
        override val step: Int get() = line.step
    }

    data class Signs(val block: AnalysisBlock.SignLine) : Entry {
        override val step: Int get() = block.step
    }
}
