package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/** Accumulates formula lines and captions while the solvers run. */
class Builder {
    val lines: MutableList<FormulaLine> = ArrayList()
    val captions: MutableList<String> = ArrayList()

    /** Opens a step with the given caption; returns its 1-based number. */
    fun step(caption: String): Int {
        captions.add(caption)
        // The count after adding is the new step's number, so the first step gets 1 and later
        // lines can refer to it.
        return captions.size
    }

    fun line(text: String, step: Int) = line(listOf(Piece.Plain(text)), step)

    fun line(pieces: List<Piece>, step: Int) {
        lines.add(FormulaLine(pieces, step))
    }

    /**
     * The new lists are separate, so lines or captions added to the copy never reach this builder.
     */
    fun copy(): Builder = Builder().also { b ->
        b.lines.addAll(lines)
        b.captions.addAll(captions)
    }
}
