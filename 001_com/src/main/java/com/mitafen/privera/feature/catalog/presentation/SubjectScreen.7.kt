package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.GlyphBadge

/**
 * PlainTooltip is experimental in Material 3, so opt-in is required. The TooltipScope receiver
 * means this can only be called inside a tooltip's content lambda.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TooltipScope.ToolTooltip(tool: Tool) {
    PlainTooltip {
        Text(text = tool.title)
    }
}

@Composable
private fun ToolButton(
    tool: Tool,
    tint: SubjectColors,
    onClick: () -> Unit,
) {
    // The Surface takes the click rather than the badge, so the tappable area is the whole
    // touch-sized tinted square.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(PriveraTheme.spacing.touch),
        shape = MaterialTheme.shapes.small,
        color = tint.container,
    ) {
        // The badge is announced only by the tool title.
        GlyphBadge(
            glyph = tool.glyph,
            colors = tint,
            modifier = Modifier.clearAndSetSemantics { contentDescription = tool.title },
        )
    }
}
