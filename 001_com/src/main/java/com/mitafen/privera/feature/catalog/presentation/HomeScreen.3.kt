package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitafen.privera.core.model.Subject

// This excerpt shows part of the home screen file: the subject tiles, which lay out one large tile
// beside two small ones and then the remaining subjects in rows of small tiles. It uses these members
// declared elsewhere in the file:
// private val TILE_HEIGHT: Dp
// private fun LargeTile(subject: Subject, grades: List<Int>, modifier: Modifier, onClick: () -> Unit)
// private fun SmallTile(subject: Subject, modifier: Modifier, onClick: () -> Unit)

@Composable
private fun SubjectTiles(
    subjects: List<Subject>,
    grades: Map<String, List<Int>>,
    onOpen: (Subject) -> Unit,
) {
    // The same gap is used for the spacing and for the large tile's height, so the columns line
    // up.
    val gap = 10.dp
    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        var rest = subjects
        // With fewer than three subjects there is no large tile, and every subject goes into rows
        // of two. An empty list draws nothing.
        if (subjects.size >= 3) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // The height is two TILE_HEIGHT rows plus the gap between them, so this tile spans
                // the stacked pair beside it. For example, 80dp tiles give 170dp.
                LargeTile(
                    subject = subjects[0],
                    grades = grades[subjects[0].slug].orEmpty(),
                    modifier = Modifier.weight(1f).height(TILE_HEIGHT * 2 + gap),
                ) { onOpen(subjects[0]) }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SmallTile(subjects[1], Modifier.fillMaxWidth()) { onOpen(subjects[1]) }
                    SmallTile(subjects[2], Modifier.fillMaxWidth()) { onOpen(subjects[2]) }
                }
            }
            rest = subjects.drop(3)
        }
        // An odd count leaves a last chunk of one, and its weight(1f) then stretches that tile
        // across the whole row.
        rest.chunked(2).forEach { pair ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { subject ->
                    SmallTile(subject, Modifier.weight(1f)) { onOpen(subject) }
                }
            }
        }
    }
}
