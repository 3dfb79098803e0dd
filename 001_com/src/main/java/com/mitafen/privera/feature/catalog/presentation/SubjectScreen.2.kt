package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.navigation.SubjectRoute

@Composable
private fun GradeGrid(
    grades: List<Int>,
    onOpen: (Int) -> Unit,
) {
    val cellHeight = 100.dp
    val gap = 10.dp
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // Grades are laid out in rows of three, so 7 grades give rows of 3, 3 and 1. An empty list
        // renders an empty column.
        for (row in grades.chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                for (grade in row) {
                    // Equal weights split the row width evenly across the three slots, after the
                    // gaps are taken out.
                    Surface(
                        onClick = { onOpen(grade) },
                        modifier = Modifier.weight(1f).height(cellHeight),
                        shape = RoundedCornerShape(18.dp),
                        color = PriveraTheme.colors.card,
                        border = BorderStroke(1.dp, PriveraTheme.colors.hairline),
                    ) {
                        gradeCellContent(grade)
                    }
                }
                // Pad a short last row so every cell keeps the same width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

private fun LazyListScope.reviewContent(
    state: SubjectContract.State,
    route: SubjectRoute,
    navController: NavController,
) {
    // With nothing to review, the section adds no items at all, not even a placeholder.
    if (state.review.isEmpty()) return
    // Item keys must stay unique across the whole lazy list, which rejects duplicate keys.
    item("review-all") {
        reviewAllContent(navController, route, state)
    }
    item("review-groups") {
        reviewGroupsContent(state, navController, route)
    }
}

private fun LazyListScope.mistakesContent(
    state: SubjectContract.State,
    route: SubjectRoute,
    navController: NavController,
) {
    // With no mistakes, only the placeholder is shown, and the solve-all and group items are
    // skipped.
    if (state.mistakes.isEmpty()) {
        item("no-mistakes") {
            noMistakesContent()
        }
        return
    }
    item("solve-all") {
        solveAllContent(navController, route, state)
    }
    item("mistake-groups") {
        mistakeGroupsContent(state, navController, route)
    }
}
