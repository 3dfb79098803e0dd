package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.feature.mathtool.mathText

/**
 * Renders one formula line of a solution card as math text in the given
 * [mono] font family, using the theme's formula text style.
 */
internal class FormulaLineText(private val mono: FontFamily) {
    /**
     * Declared on ColumnScope, so it can only be called inside a Column's content.
     */
    @Composable
    fun ColumnScope.Formula(
        line: FormulaLine,
        color: Color,
    ) {
        // The explicit color takes precedence over any color in the formula style;
        // Color.Unspecified falls back to the style's own.
        Text(
            mathText(annotated(line.pieces), mono),
            color = color,
            style = PriveraTheme.text.formula,
        )
    }
}
