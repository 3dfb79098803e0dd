package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.designsystem.components.SectionLabel

// Large tile: big glyph on top, title and grade range below.
@Composable
private fun LargeTile(
    subject: Subject,
    grades: List<Int>,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = PriveraTheme.subjectColors[subject.slug]
    val glyphStyle = MaterialTheme.typography.displaySmall.copy(fontFamily = PriveraTheme.fontFamilies.handwriting)
    Tile(subject, modifier, 180.dp, onClick) {
        // The glyph's line height is 3.1x the base size while the font is 3.4x, so the line box is
        // shorter than the glyph and leaves more of the 180dp height for the title block.
        Text(
            text = subjectGlyph(subject.slug, subject.title),
            style = glyphStyle.copy(
                fontSize = glyphStyle.fontSize * 3.4f,
                lineHeight = glyphStyle.fontSize * 3.1f,
            ),
            color = colors.onTile,
        )
        // Title and grade label sit in one child, so Tile's SpaceBetween keeps them together at
        // the bottom instead of spreading them apart.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = subject.title,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = MaterialTheme.typography.titleLarge.fontSize * 0.9f,
                    fontWeight = FontWeight.ExtraBold,
                ),
                color = colors.onTile,
            )
            // When gradeRange returns null, no label is drawn and the title alone forms the bottom
            // block.
            gradeRange(grades)?.let {
                SectionLabel(it, color = colors.onTile.copy(alpha = 0.8f))
            }
        }
    }
}

// Small tile: single-line glyph and title.
@Composable
private fun SmallTile(
    subject: Subject,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = PriveraTheme.subjectColors[subject.slug]
    val glyphStyle = MaterialTheme.typography.displaySmall.copy(fontFamily = PriveraTheme.fontFamilies.handwriting)
    Tile(subject, modifier, 96.dp, onClick) {
        // Line height equals font size and maxLines is 1, so the glyph stays a single row within
        // the 96dp tile.
        Text(
            text = subjectGlyph(subject.slug, subject.title),
            style = glyphStyle.copy(
                fontSize = glyphStyle.fontSize * 1.5f,
                lineHeight = glyphStyle.fontSize * 1.5f,
            ),
            color = colors.onTile,
            maxLines = 1,
        )
        Text(
            text = subject.title,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            color = colors.onTile,
            maxLines = 1,
        )
    }
}

// Clickable tile of the given height; content is spread vertically between top and bottom.
@Composable
private fun Tile(
    subject: Subject,
    modifier: Modifier,
    height: Dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val shape = PriveraTheme.shapes.tile
    val colors = PriveraTheme.subjectColors[subject.slug]

    // Height is fixed, so taller content is not given more room.
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        shape = shape,
        color = colors.tile,
        contentColor = colors.onTile,
    ) {
        // SpaceBetween puts the first child of content at the top and the last at the bottom, with
        // any others spaced between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = PriveraTheme.spacing.l, vertical = 14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}
