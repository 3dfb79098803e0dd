package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.mitafen.privera.components.PriveraTheme

private val PERIOD_COLUMN = PeriodicGeometry.PERIOD_COLUMN

// Scale legend for a highlight: its title, a low-to-high colour gradient with edge values,
// the trend, exceptions and a note about cells without fill.
@Composable
private fun ScaleLegend(highlight: Highlight) {
    val scheme = MaterialTheme.colorScheme
    val spacing = PriveraTheme.spacing
    val (lo, hi) = HighlightScale.edges(highlight)
    val unit = highlight.unit?.let { " $it" } ?: ""
    val small = MaterialTheme.typography.bodySmall
    // Overline tracking is reset to zero for the edge values.
    val edge = PriveraTheme.text.overline.copy(letterSpacing = 0.em)
    // Start inset is the period column width plus TABLE_SIDE, so the legend begins past that
    // column rather than at the screen edge.
    Column(
        modifier = Modifier.padding(
            start = PERIOD_COLUMN + TABLE_SIDE,
            end = spacing.gutter,
            top = spacing.m,
            bottom = spacing.m,
        ),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        highlight.title?.let {
            Text(it, style = small.copy(fontWeight = FontWeight.SemiBold), color = scheme.onSurface)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.s), verticalAlignment = Alignment.CenterVertically) {
            Text(lo, style = edge, color = scheme.onSurfaceVariant)
            // weight(1f) gives the bar all width left between the two edge labels; its gradient
            // runs from the first colour of scaleColors at 0 to that at 1.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Brush.horizontalGradient(listOf(scaleColors(0f).first, scaleColors(1f).first))),
            )
            // The unit follows only the high edge; a null unit adds nothing, otherwise it gets a
            // leading space.
            Text(hi + unit, style = edge, color = scheme.onSurfaceVariant)
        }
        // A null trend still renders an empty Text, unlike the title and exceptions, which are
        // skipped.
        Text(highlight.trend ?: "", style = small, color = scheme.onSurfaceVariant)
        highlight.exceptions?.let {
            Text(it, style = small, color = scheme.onSurfaceVariant)
        }
        Text(
            "Без заливки — значения нет",
            style = small,
            color = PriveraTheme.colors.muted,
        )
    }
}
