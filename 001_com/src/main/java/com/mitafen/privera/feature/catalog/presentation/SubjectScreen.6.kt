package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mitafen.privera.designsystem.PriveraTheme
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.SectionLabel

// Header of the subject screen: a glyph badge beside the title and optional
// meta label, followed by the tool entries when any are given.
@Composable
private fun SubjectHeader(
    title: String,
    glyph: String,
    meta: String,
    colors: SubjectColors,
    tools: List<Tool>,
    onBack: () -> Unit,
    onTool: (Tool) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.l),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphBadge(glyph, colors, size = 72.dp, animate = true)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Marked as a heading so accessibility services can jump to the title.
                Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium)
                // An empty meta shows no label at all.
                if (meta.isNotEmpty()) SectionLabel(meta)
            }
        }
        if (tools.isNotEmpty()) {
            // When a single row of tools would not fit the available width,
            // fall back to a two-column grid of equal-width buttons.
            BoxWithConstraints {
                // Each tool is budgeted 72.dp, ignoring the gaps between buttons; with 4 tools,
                // any width under 288.dp switches to the grid.
                val twoRows = maxWidth < 72.dp * tools.size
                if (twoRows) {
                    // Pairs tools in their given order; 5 tools give rows of 2, 2 and 1.
                    val rows = tools.chunked(2)
                    Column(Modifier.testTag("tool_grid"), verticalArrangement = Arrangement.spacedBy(spacing.s)) {
                        rows.forEach { rowTools ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                                rowTools.forEach { ToolButton(it, colors, Modifier.weight(1f)) { onTool(it) } }
                                // With an odd tool count the last row holds one button, and the
                                // weighted spacer keeps it at half width, matching the rows above.
                                if (rowTools.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    // Both layouts carry the same "tool_grid" tag, so tests find the tools
                    // whichever branch is taken.
                    Row(Modifier.fillMaxWidth().testTag("tool_grid"), horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                        tools.forEach { ToolButton(it, colors, Modifier.weight(1f)) { onTool(it) } }
                    }
                }
            }
        }
    }
}
