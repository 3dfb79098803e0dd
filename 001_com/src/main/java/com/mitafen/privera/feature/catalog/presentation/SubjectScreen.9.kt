package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.QuestionGroup
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import com.mitafen.privera.navigation.QuizRoute
import com.mitafen.privera.navigation.SubjectRoute

// Groups due for review; opening one starts a review quiz for that group.
@Composable
private fun LazyItemScope.ReviewGroups(
    s: SubjectContract.State, nav: NavController, route: SubjectRoute,
) {
    val html = QuizHtml
    // remember keeps one questionWord reference and one onOpen lambda across recompositions;
    // onOpen is rebuilt only when nav or route changes. A null exam or articleId reaches QuizRoute
    // as an empty string.
    GroupList(
        groups = s.review,
        word = remember { html::questionWord },
        onOpen = remember(nav, route) {
            { g: QuestionGroup ->
                nav.navigate(
                    QuizRoute(
                        subject = route.subject,
                        exam = g.exam ?: "",
                        articleId = g.articleId ?: "",
                        review = true,
                    )
                )
            }
        },
    )
}

// Starts a review quiz over the whole subject.
@Composable
private fun LazyItemScope.ReviewButton(nav: NavController, route: SubjectRoute, s: SubjectContract.State) {
    // Only subject and review are set, so exam and articleId keep QuizRoute's defaults. The lambda
    // is rebuilt only when nav or route changes.
    val navigate = remember(nav, route) { { nav.navigate(QuizRoute(subject = route.subject, review = true)) } }
    Button(
        onClick = navigate,
        modifier = Modifier.height(48.dp),
    ) {
        Text("Повторить (${s.reviewCount})")
    }
}
/**
 * fillMaxSize with SpaceBetween puts the number at the top of the cell and the label at the
 * bottom.
 */
@Composable
private fun GradeCell(grade: Int) =
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = PriveraTheme.spacing.m),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(grade.toString(), style = PriveraTheme.text.numeral)
        SectionLabel("класс")
    }
