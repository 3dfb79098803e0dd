package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.triangle.TriangleLayout

private fun chooseVariant(n: Int, focus: FocusManager, store: TriangleStore) {
    look(focus, store, TriangleContract.Intent.ChooseVariant(n))
}

/**
 * n is zero-based and shown one-based, so 0 is labelled "Треугольник 1".
 */
@Composable
private fun variantLabel(n: Int) = Text("Треугольник ${n + 1}")

private fun formulaStep(line: FormulaLine): Int = line.step

@Composable
private fun ColumnScope.answerCard(layout: TriangleLayout) {
    AnswerTable(layout.answer)
}

// Highlights the cevian of the selected step, if any.
@Composable
private fun ColumnScope.labeledFigure(layout: TriangleLayout, step: Int?) {
    // A non-null step is used as a key into layout.cevians, so it must be one that layout holds.
    TriangleView(
        layout.figure,
        step?.let { layout.cevians[it] },
    )
}
