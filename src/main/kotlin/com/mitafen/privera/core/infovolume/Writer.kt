/*
 * Collects the layout: step records a caption and its lines, and each line is tagged with the
 * number of captions so far, which ties it to the latest step. Lines wait in pending until table
 * or done moves them into one Formula block, so done must come last.
 */
package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.steps.FormulaLine

/** Сборщик макета: шаг — заголовок и формулы; таблица — отдельный блок. */
class Writer {
    private val blocks = mutableListOf<InfoBlock>()
    private val pending = mutableListOf<FormulaLine>()
    private val captions = mutableListOf<String>()

    fun step(caption: String, vararg lines: String) {
        captions += caption
        lines.forEach(::add)
    }

    fun add(text: String) {
        pending += FormulaLine(markup(text), captions.size)
    }

    fun table(headers: List<String>, rows: List<List<String>>) {
        flush()
        blocks += InfoBlock.Table(headers, rows, captions.size)
    }

    private fun flush() {
        if (pending.isNotEmpty()) blocks += InfoBlock.Formula(pending.toList())
        pending.clear()
    }

    fun done(answer: List<String>): InfoResult {
        flush()
        return InfoResult.Done(InfoLayout(blocks.toList(), captions.toList(), answer))
    }
}
