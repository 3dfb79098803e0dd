package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.mitafen.privera.core.model.QuestionGroup
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.navigation.SubjectRoute

private fun LazyListScope.examContent(
    state: SubjectContract.State,
    route: SubjectRoute,
    navController: NavController,
    onSelectExam: (String) -> Unit,
) {
    // The chip row appears only when there is a choice; a single exam gets no chips.
    if (state.examChips.size > 1) {
        item(key = "exam-chips") { examChipsItem(state, onSelectExam) }
    }
    // Классы «ВПР» показываем, только когда выбрана группа «ВПР» и классов несколько.
    if (state.selectedChip == "ВПР" && state.vprExams.size > 1) {
        item(key = "vpr-classes") { vprItem(state, onSelectExam) }
    }
    // Для ВПР экзамен-блоки не показываются.
    val isVpr = state.selectedExam == "ВПР"
    // This return stops the exam blocks from being added for «ВПР».
    if (isVpr) return
    // Keys include selectedExam, so switching exams makes the list treat these as new items
    // instead of reusing the previous exam's item state.
    item(key = "plan-${state.selectedExam}") { planItem(route, state, navController) }
    item(key = "forecast-${state.selectedExam}") { forecastItem(route, state, navController) }
    item(key = "variant-${state.selectedExam}") { variantItem(route, state, navController) }
    item(key = "variant-history-${state.selectedExam}") { variantHistoryItem(route, state, navController) }
    item(key = "exam-tasks-${state.selectedExam}") {
        examTasksItem(state, navController, route)
    }
}

/** Чип выбора экзамена: выбранный — инверсные цвета поверхности. */
@Composable
private fun ExamChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.onSurface,
            selectedLabelColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

/** Список групп вопросов в карточке. */
@Composable
private fun GroupList(
    groups: List<QuestionGroup>,
    word: (Int) -> String,
    onOpen: (QuestionGroup) -> Unit,
) {
    CardGroup {
        groupListContent(groups, word, onOpen)
    }
}

/** Строка-мета под заголовком: «4 класс · ВПР». */
private fun subjectMeta(grades: List<Int>, exams: List<String>): String {
    // Empty grades give a null grade part, so the meta line holds only the exams. Calling max() is
    // safe here because a non-null min means the list is non-empty. For example, [5, 9] gives «5–9
    // класс».
    val gradePart = grades.minOrNull()?.let { lo ->
        val hi = grades.max()
        if (lo == hi) "$lo класс" else "$lo–$hi класс"
    }
    return (listOfNotNull(gradePart) + exams).joinToString(" · ")
}

/** Русское «ждёт/ждут»: 1 → «ждёт» (кроме 11), иначе «ждут». */
private fun waitWord(count: Int): String =
    if (count % 10 == 1 && count % 100 != 11) "ждёт" else "ждут"

/** Русское «ошибка/ошибки/ошибок» по числу. */
internal fun mistakesWord(count: Int): String = when {
    // Numbers ending in 11–14 are excluded because they take «ошибок»: 21 gives «ошибка», 22 gives
    // «ошибки», 12 and 111 give «ошибок».
    count % 10 == 1 && count % 100 != 11 -> "ошибка"
    count % 10 in 2..4 && count % 100 !in 12..14 -> "ошибки"
    else -> "ошибок"
}

@Composable
internal fun SubjectScreenContent(
    route: SubjectRoute,
    colors: SubjectColors,
    navController: NavController,
    stateDelegate: State<SubjectContract.State>,
) {
    val state by stateDelegate
    val title = state.subjectTitle.ifEmpty { route.subject }
    val glyph = subjectGlyph(route.subject, state.subjectTitle)
    val meta = subjectMeta(state.grades, state.examChips)
    val tools = Tools.of(route.subject)

    // Keying on navController keeps the lambdas the same across recompositions unless the
    // controller changes.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onTool: (Tool) -> Unit = remember(navController) { { navController.navigate(it.route) } }

    SubjectHeader(
        title = title,
        glyph = glyph,
        meta = meta,
        colors = colors,
        tools = tools,
        onBack = onBack,
        onTool = onTool,
    )

}

/** Переключение вкладки: режим берётся из выбранной пары. */
private fun selectTab(store: SubjectStore, tabs: List<Pair<CatalogBrowseMode, *>>, index: Int) {
    // index must lie within tabs, or this throws.
    store.dispatch(SubjectContract.Intent.SetMode(tabs[index].first))
}
