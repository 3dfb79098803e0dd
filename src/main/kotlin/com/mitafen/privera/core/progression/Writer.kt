package com.mitafen.privera.core.progression

import com.mitafen.privera.core.steps.FormulaLine

/**
 * Сборщик хода решения.
 */
class Writer {
    private val blocks = ArrayList<ProgressionBlock>()
    private val pending = ArrayList<FormulaLine>()
    private val captions = ArrayList<String>()

    /** Префикс надписей шагов. Пустой — надписи без префикса. */
    var prefix = ""
    /**
     * Holds the last prefix already printed on its own line, so a prefix shared by consecutive
     * steps appears once.
     */
    private var shown = ""

    /**
     * Новый шаг хода решения. Следующие [add] показываются под такой надписью.
     *
     * При смене непустого префикса он один раз выводится отдельной строкой.
     */
    fun step(caption: String, vararg lines: String) {
        val short = if (prefix.isEmpty()) caption else {
            // The caption continues after "prefix: ", so its first letter is lowercased.
            val rest = caption.replaceFirstChar { it.lowercase() }
            "$prefix: $rest"
        }
        captions.add(short)
        // The header goes into pending before the step's lines, so it joins the same formula
        // block.
        if (prefix.isNotEmpty() && prefix != shown) add("$prefix:")
        shown = prefix
        lines.forEach { add(it) }
    }

    fun add(text: String) {
        // Each line is tagged with the number of captions so far, which is the step it falls
        // under. Before any step this is 0.
        pending.add(line(captions.size, text))
    }

    /**
     * Таблица идёт отдельным блоком после шага со своей надписью.
     */
    fun table(caption: String, rows: List<List<String>>) {
        step(caption)
        // Lines collected so far become their own block first, so the table lands after them.
        flush()
        blocks.add(ProgressionBlock.Table(ProgressionSolver.TABLE_HEADERS, rows, captions.size))
    }

    private fun flush() {
        // An empty formula block is never added.
        if (pending.isNotEmpty()) blocks.add(ProgressionBlock.Formula(pending.toList()))
        pending.clear()
    }

    fun done(answer: List<String>): ProgressionResult {
        flush()
        return ProgressionResult.Done(
            ProgressionLayout(blocks.toList(), captions.toList(), answer),
        )
    }
}
