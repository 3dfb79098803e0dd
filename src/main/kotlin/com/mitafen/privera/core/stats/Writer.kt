package com.mitafen.privera.core.stats

import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.steps.FormulaLine

/**
 * Builds a [StatsLayout] step by step: captions, their formula lines and tables.
 */
class Writer {
    private val blocks = mutableListOf<StatsBlock>()
    private val pending = mutableListOf<FormulaLine>()
    private val captions = mutableListOf<String>()

    /** A new solution step: the caption plus any number of formula lines ([add]). */
    fun step(caption: String, vararg lines: String) {
        captions.add(caption)
        lines.forEach { add(it) }
    }

    /** Adds a math line to the last step ([step]). */
    fun add(text: String) { pending += FormulaLine(markup(text), captions.size) }

    /** A new step whose content is a [StatsBlock.Table], placed after the formulas written so far. */
    fun table(caption: String, headers: List<String>, rows: List<List<String>>) {
        step(caption)
        // Flushing first keeps the formulas written so far ahead of the table in block order.
        flush()
        blocks += StatsBlock.Table(headers, rows, captions.size)
    }

    /**
     * Pending lines become one Formula block; nothing is added when none are pending.
     */
    private fun flush() {
        if (pending.isNotEmpty()) blocks += StatsBlock.Formula(pending.toList())
        pending.clear()
    }

    /** Finishes the build with the given answer lines. */
    fun done(answer: List<String>): StatsResult {
        flush()
        // The lists are copied, so later calls do not change this result.
        return StatsResult.Done(StatsLayout(blocks.toList(), captions.toList(), answer))
    }
}
