package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.QuestionGroup
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import com.mitafen.privera.navigation.QuizRoute
import com.mitafen.privera.navigation.SubjectRoute

// Card that offers to re-solve the questions answered wrongly in this subject.
private fun LazyListScope.mistakesContent(
    state: SubjectContract.State,
    route: SubjectRoute,
    navController: NavController,
) = item {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = PriveraTheme.colors.attentionContainer,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs)) {
                SectionLabel("Работа над ошибками", color = PriveraTheme.colors.attention)
                // Both word helpers receive mistakeCount, so the phrase's wording follows the same
                // count that is shown.
                Text(
                    "${state.mistakeCount} ${QuizHtml.questionsWord(state.mistakeCount)} ${waitWord(state.mistakeCount)} повторного решения",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                )
            }
            // Only the subject and reviewMistakes are set, so the other QuizRoute fields keep
            // their defaults.
            Button(
                onClick = { navController.navigate(QuizRoute(subject = route.subject, reviewMistakes = true)) },
                modifier = Modifier.height(48.dp),
            ) { Text("К повтору", style = MaterialTheme.typography.labelLarge) }
        }
    }
}

/**
 * Opens the mistake review limited to one group's article and exam, unlike the card button, which
 * covers the whole subject.
 */
private fun navigateToMistakeGroup(
    navController: NavController,
    route: SubjectRoute,
    group: QuestionGroup,
) {
    // QuizRoute is given non-null strings here, so a group whose articleId or exam is null passes
    // an empty string instead.
    navController.navigate(
        QuizRoute(
            articleId = group.articleId.orEmpty(),
            subject = route.subject,
            exam = group.exam.orEmpty(),
            reviewMistakes = true,
        ),
    )
}
