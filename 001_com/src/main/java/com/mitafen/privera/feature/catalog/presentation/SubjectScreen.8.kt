package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.SubjectColors

// Content of a tool chip: the glyph box followed by the title, in a row.
@Composable
private fun toolChipContent(colors: SubjectColors, tool: Tool) {
    // The start inset (6dp) is smaller than the end inset (14dp), so the glyph box sits close to
    // the chip's leading edge while the title keeps more room after it.
    Row(
        Modifier.padding(start = 6.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 28dp minimum keeps short glyphs square, and longer glyphs widen the box. Background
        // comes before padding, so the 4dp padding falls inside the filled shape.
        Box(
            Modifier
                .defaultMinSize(minWidth = 28.dp, minHeight = 28.dp)
                .background(colors.container, MaterialTheme.shapes.extraSmall)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Keeps the overline style but takes its letter spacing from labelSmall.
            Text(
                tool.glyph,
                color = colors.content,
                style = PriveraTheme.text.overline.copy(
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = MaterialTheme.typography.labelSmall.letterSpacing,
                ),
            )
        }
        Text(tool.title, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium))
    }
}
