package com.mitafen.privera.feature.periodic.presentation

import com.mitafen.privera.core.chem.AtomicRadii
import com.mitafen.privera.core.chem.ElementFactsTable
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Numeric value of a gradient [Highlight] per element and its position on the mode's scale.
 * The scale runs from the smallest to the largest known value; an element without a value
 * gets no level.
 */
object HighlightScale {

    /**
     * Built once, on first use of HighlightScale, and only for scaled modes.
     */
    private val ranges: Map<Highlight, ClosedFloatingPointRange<Double>> =
        Highlight.entries.filter { it.scaled }.associateWith { mode ->
            val values = (1..118).mapNotNull { value(mode, it) }
            // min() throws if no element in 1..118 has a value, so every scaled mode needs its own
            // branch in value().
            values.min()..values.max()
        }

    /** Value of the mode for element [z], from [ElementFactsTable] or [AtomicRadii]; null if unknown or the mode has no scale. */
    fun value(mode: Highlight, z: Int): Double? = when (mode) {
        Highlight.ELECTRONEGATIVITY -> ElementFactsTable.of(z).electronegativity?.replace(',', '.')?.toDouble()
        Highlight.RADIUS -> AtomicRadii.of(z)?.toDouble()
        else -> null
    }

    /** The value as text, with a dash when it is unknown and an empty string for modes without a scale. */
    fun text(mode: Highlight, z: Int): String = when (mode) {
        Highlight.ELECTRONEGATIVITY -> ElementFactsTable.of(z).electronegativity ?: "—"
        Highlight.RADIUS -> AtomicRadii.of(z)?.toString() ?: "—"
        else -> ""
    }

    /**
     * getValue throws for a mode without a scale.
     */
    fun range(mode: Highlight): ClosedFloatingPointRange<Double> = ranges.getValue(mode)

    /** Position on the scale from 0 to 1, null if the element has no value for the mode. */
    fun level(mode: Highlight, z: Int): Float? {
        val v = value(mode, z) ?: return null
        val r = range(mode)
        // The ends of the range map to 0 and 1; with range 1.0..4.0 a value of 2.5 gives 0.5.
        return ((v - r.start) / (r.endInclusive - r.start)).toFloat()
    }

    /** Texts of the smallest and the largest known value of the mode. */
    fun edges(mode: Highlight): Pair<String, String> {
        val known = (1..118).filter { value(mode, it) != null }
        // known holds only elements with a value, so !! cannot fail. On ties the lowest z wins,
        // and the text keeps its stored form.
        val min = known.minBy { value(mode, it)!! }
        val max = known.maxBy { value(mode, it)!! }
        return text(mode, min) to text(mode, max)
    }

    /** Spoken description of the element's value, null for modes without a scale. */
    fun spoken(mode: Highlight, z: Int): String? {
        val name = when (mode) {
            Highlight.ELECTRONEGATIVITY -> "электроотрицательность"
            Highlight.RADIUS -> "радиус атома"
            else -> return null
        }
        if (value(mode, z) == null) return "$name: значения нет"
        return when (mode) {
            Highlight.RADIUS -> "$name ${text(mode, z)} пикометров"
            else -> "$name ${text(mode, z)}"
        }
    }
}
