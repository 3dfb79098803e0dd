package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.navigation.SubjectRoute

private fun LazyListScope.mistakesContent(state: SubjectContract.State, navController: NavController, route: SubjectRoute) = item {
    // The whole group list is one lazy item, so it is not virtualized. Tapping a group opens its
    // box, using the module and subject ids of the current route.
    GroupList(state.mistakes, RepetitionUi::wordQuestions) { group ->
        navController.navigate(group.toBoxRoute(route.moduleId, route.subjectId))
    }
}

// Horizontally scrollable row of exam chips; the selected one is highlighted.
private fun LazyListScope.examContent(state: SubjectContract.State, onSelectExam: (String?) -> Unit) = item {
    // horizontalScroll lets the chips run past the screen width instead of wrapping or shrinking.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
        verticalAlignment = Alignment.Top
    ) {
        // Selection is by equality with selectedChip, so duplicate labels would both show as
        // selected.
        state.examChips.forEach { chip ->
            ExamChip(
                label = chip,
                selected = state.selectedChip == chip,
                onClick = { onSelectExam(chip) }
            )
        }
    }
}
