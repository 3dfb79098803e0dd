/*
 * Renders one subject's screen. It collects the store's state, dispatches a Load intent for the
 * route's subject, and builds a Scaffold with the notebook header as its top bar and a single
 * LazyColumn as its body. The State holder, not a snapshot of it, is passed to the header and the
 * list builder, so each reads the current value when it composes. The list always begins with a
 * top item holding the optional review card and the segmented tabs. The items after it depend on
 * the browse mode held in state; tab and card presses return to the store as SetMode intents,
 * while every other press navigates through NavController to quiz, plan, variant or article routes
 * built from the route's subject.
 */
package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.ExamTask
import com.mitafen.privera.core.model.QuestionGroup
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.EmptyNote
import com.mitafen.privera.designsystem.components.EntryCard
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import com.mitafen.privera.feature.variant.presentation.VariantEntry
import com.mitafen.privera.feature.variant.presentation.VariantHistoryEntry
import com.mitafen.privera.navigation.ArticleListRoute
import com.mitafen.privera.navigation.PlanRoute
import com.mitafen.privera.navigation.QuizRoute
import com.mitafen.privera.navigation.SubjectRoute
import com.mitafen.privera.navigation.VariantHistoryRoute
import com.mitafen.privera.navigation.VariantRoute

@Composable
fun SubjectScreen(
    route: SubjectRoute,
    store: SubjectStore,
    navController: NavController,
) {
    // Keeps the State object itself rather than only its value, so it can be handed to the top bar
    // and the list builder. Lifecycle-aware collection stops updates while the screen is below the
    // started state.
    val stateDelegate = store.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val spacing = PriveraTheme.spacing
    // Colours are chosen from the route's subject id, not the loaded title, so they are ready
    // before Load has filled the state.
    val colors = PriveraTheme.colors.subject(route.subject)

    // Keyed on route, so Load is dispatched once for each distinct route and again if the screen
    // is recomposed with a different route. Ordinary recompositions with the same route do not
    // dispatch it again.
    LaunchedEffect(route) {
        store.dispatch(SubjectContract.Intent.Load(route.subject))
    }

    // Exam and mistakes tabs appear only when the subject has content for them.
    val tabs = buildList {
        // Grade and section tabs are always present and sit at indexes 0 and 1. When both optional
        // tabs exist, exam comes before mistakes, so the mistakes tab lands at index 2 or 3.
        add(CatalogBrowseMode.BY_GRADE to "Классы")
        add(CatalogBrowseMode.BY_SECTION to "Разделы")
        if (state.examTasks.isNotEmpty()) add(CatalogBrowseMode.BY_EXAM to "Экзамен")
        if (state.showsMistakes) add(CatalogBrowseMode.BY_MISTAKES to "Ошибки")
    }
    // Index of the mistakes tab, or -1 when showsMistakes is false. For example, with exam tasks
    // present it is 3 and without them it is 2. A value of -1 matches no index in topItemContent,
    // so no count is appended to any label.
    val mistakesTab = tabs.indexOfFirst { it.first == CatalogBrowseMode.BY_MISTAKES }

    // The header sits in topBar, so it stays outside the scrolling list. The Scaffold's inner
    // padding is applied to the LazyColumn so the list starts below the header.
    Scaffold(
        topBar = { SubjectScreenContent(route, colors, navController, stateDelegate) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        subjectContent(spacing, stateDelegate, store, tabs, mistakesTab, navController, route, colors, inner)
    }
}

/**
 * The page width at or above which tools get titled chips however many there are.
 */
private val TOOL_TITLES_FROM = 600.dp

/**
 * A tool count at or below this value always gets titled chips, whatever the width.
 */
private const val TOOLS_ALWAYS_TITLED = 2

// Notebook-style header: back button, subject glyph, title, meta line and the subject's tools.
@Composable
private fun SubjectHeader(
    title: String,
    glyph: String,
    meta: String,
    colors: SubjectColors,
    tools: List<Tool>,
    onBack: () -> Unit,
    onTool: (Tool) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    // Title is null here because the title text is drawn in the below slot, beside the glyph and
    // above the meta line and tools.
    NotebookHeader(
        title = null,
        navigation = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        },
        below = {
            Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        glyph,
                        style = MaterialTheme.typography.headlineLarge,
                        color = colors.content,
                    )
                    Text(
                        title,
                        style = MaterialTheme.typography.headlineLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    meta,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With no tools the constraint box is skipped entirely, so the header ends at the
                // meta line.
                if (tools.isNotEmpty()) {
                    // BoxWithConstraints exposes maxWidth, the width the parent column offers,
                    // which is what decides between chips and glyphs.
                    BoxWithConstraints {
                        // Few tools, or a wide page, leave room for titled chips;
                        // otherwise they stay compact bare glyphs.
                        val wide = maxWidth >= TOOL_TITLES_FROM
                        // Worked example: three tools on a 400 dp page give compact glyphs. The
                        // same three tools at 600 dp, or two tools at any width, give titled
                        // chips.
                        if (tools.size <= TOOLS_ALWAYS_TITLED || wide) {
                            // Titled chips can be wider than the page, so this row scrolls
                            // horizontally. The end padding keeps the last chip off the edge when
                            // scrolled to the end.
                            Row(
                                Modifier.horizontalScroll(rememberScrollState())
                                    .padding(end = spacing.l),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Each chip passes its own tool to onTool, which
                                // SubjectScreenContent maps to navigating to tool.route.
                                tools.forEach { ToolChip(it, colors) { onTool(it) } }
                            }
                        } else {
                            // The glyph row has no horizontal scroll, and its glyphs sit 6 dp
                            // apart instead of the chips' 10 dp.
                            Row(
                                Modifier.padding(end = spacing.l),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                tools.forEach { ToolGlyph(it, colors) { onTool(it) } }
                            }
                        }
                    }
                }
            }
        },
    )
}

// Compact header tool: a bare glyph with a tooltip carrying the tool title.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ToolGlyph(tool: Tool, colors: SubjectColors, onClick: () -> Unit) {
    // The tooltip appears above the glyph. Its state is remembered per glyph, so it persists
    // across recompositions.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(tool.title) } },
        state = rememberTooltipState(),
    ) {
        // The title goes into semantics as the content description, since the visible text is only
        // the glyph. Clipping before clickable keeps the ripple circular, and padding after
        // clickable makes the 10 dp margin part of the touch area.
        Box(
            Modifier
                .semantics { contentDescription = tool.title }
                .clip(CircleShape)
                .clickable(onClick = onClick)
                .padding(10.dp),
        ) {
            Text(tool.glyph, style = PriveraTheme.text.overline, color = colors.content, maxLines = 1)
        }
    }
}

// Wide header tool: bordered surface chip carrying the glyph and the tool title.
@Composable
private fun ToolChip(tool: Tool, colors: SubjectColors, onClick: () -> Unit) {
    val privera = PriveraTheme.colors
    // Giving Surface an onClick makes the whole 40 dp high chip the click target, border included.
    Surface(
        onClick = onClick,
        modifier = Modifier.height(40.dp),
        shape = MaterialTheme.shapes.small,
        color = privera.card,
        border = BorderStroke(1.dp, privera.hairline),
    ) {
        toolChipContent(colors, tool)
    }
}

/**
 * Lays grades out three per row in equal-width cards; tapping a card passes that card's grade to
 * onOpen.
 */
@Composable
private fun GradeGrid(
    grades: List<Int>,
    onOpen: (Int) -> Unit,
) {
    val cellHeight = 100.dp
    val gap = 10.dp
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // chunked(3) turns grades 1..7 into rows [1,2,3], [4,5,6] and [7]. An empty grade list
        // yields no rows, so the column stays empty.
        for (row in grades.chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                for (grade in row) {
                    // weight(1f) splits each row evenly into three slots, counting the spacers
                    // added for a short row.
                    Surface(
                        onClick = { onOpen(grade) },
                        modifier = Modifier.weight(1f).height(cellHeight),
                        shape = RoundedCornerShape(18.dp),
                        color = PriveraTheme.colors.card,
                        border = BorderStroke(1.dp, PriveraTheme.colors.hairline),
                    ) {
                        GradeCell(grade)
                    }
                }
                // Pad a short last row so every cell keeps the same width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Adds nothing when nothing is due, so review mode with an empty list shows only the top item.
 * Otherwise it adds a whole-subject review button followed by the due groups.
 */
private fun LazyListScope.reviewContent(
    state: SubjectContract.State,
    route: SubjectRoute,
    navController: NavController,
) {
    if (state.review.isEmpty()) return
    item("review-all") {
        ReviewButton(navController, route, state)
    }
    item("review-groups") {
        ReviewGroups(state, navController, route)
    }
}

/**
 * Unlike review mode, an empty mistakes list still adds an item: the empty note. It then returns
 * before the solve-all card and the groups are added.
 */
private fun LazyListScope.mistakesContent(
    state: SubjectContract.State,
    route: SubjectRoute,
    navController: NavController,
) {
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

/**
 * Builds the exam tab in a fixed order: exam chips, VPR class chips, and then, for anything but
 * the bare VPR group, the plan, forecast, variant entry, variant history and task card.
 */
private fun LazyListScope.examContent(
    state: SubjectContract.State,
    route: SubjectRoute,
    navController: NavController,
    onSelectExam: (String) -> Unit,
) {
    // A single chip offers no choice, so the chip row appears only when there are two or more
    // chips.
    if (state.examChips.size > 1) {
        item(key = "exam-chips") { ExamChips(state, onSelectExam) }
    }
    // Классы «ВПР» показываем, только когда выбрана группа «ВПР» и классов несколько.
    if (state.selectedChip == "ВПР" && state.vprExams.size > 1) {
        item(key = "vpr-classes") { VprClasses(state, onSelectExam) }
    }
    // Для ВПР экзамен-блоки не показываются.
    val isVpr = state.selectedExam == "ВПР"
    // While selectedExam equals the bare group name, only the selectors are shown. Once a class
    // from vprExams with a different value is chosen, the full set of blocks follows.
    if (isVpr) return
    // Keys include selectedExam, so switching exams gives these items new identities. Values
    // remembered inside them then start fresh for the new exam.
    item(key = "plan-${state.selectedExam}") { PlanItem(route, state, navController) }
    item(key = "forecast-${state.selectedExam}") { ForecastItem(route, state, navController) }
    variantEntryItem(route, state, navController)
    variantHistoryItem(route, state, navController)
    tasksItem(state, navController, route)
}

/** Чип выбора экзамена: выбранный — инверсные цвета поверхности. */
@Composable
private fun ExamChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected chip inverts its colours: the container takes onSurface and the label takes
    // surface.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { examChipLabel(label) },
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
        groupRows(groups, word, onOpen)
    }
}

/** Строка-мета под заголовком: «4 класс · ВПР». */
private fun subjectMeta(grades: List<Int>, exams: List<String>): String {
    // gradePart is null when there are no grades, and listOfNotNull drops it. Grades [5,9,7] with
    // exams [ОГЭ] give «5–9 класс · ОГЭ». Grades [4] alone give «4 класс». Both lists empty give
    // an empty string.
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
    // Examples: 1 and 21 give «ошибка», while 11 falls through. 2–4 and 22 give «ошибки», while
    // 12–14 fall through. 5, 11, 25 and 0 give «ошибок». Kotlin's % keeps the sign, so -1 also
    // gives «ошибок».
    count % 10 == 1 && count % 100 != 11 -> "ошибка"
    count % 10 in 2..4 && count % 100 !in 12..14 -> "ошибки"
    else -> "ошибок"
}

/**
 * Builds the top bar: derives the title, glyph, meta line and tools from the route and the state
 * holder, and maps back and tool presses onto NavController.
 */
@Composable
internal fun SubjectScreenContent(
    route: SubjectRoute,
    colors: SubjectColors,
    navController: NavController,
    stateDelegate: State<SubjectContract.State>,
) {
    // Reading the delegate here means this composable recomposes when the state values it reads
    // change.
    val state by stateDelegate
    // Until Load fills subjectTitle it is empty, and the route's subject id is shown as the title
    // instead.
    val title = state.subjectTitle.ifEmpty { route.subject }
    val glyph = subjectGlyph(route.subject, state.subjectTitle)
    val meta = subjectMeta(state.grades, state.examChips)
    // Tools depend only on the route's subject, never on loaded state, so they show from the first
    // frame.
    val tools = Tools.of(route.subject)

    // Both callbacks are remembered per navController, so SubjectHeader receives the same lambda
    // instances across recompositions. Back pops the stack; a tool navigates to its own route.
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
    // index comes from SegmentedTabs and must lie within tabs. The mode is taken from the pair, so
    // labels with an appended count still map to the right mode.
    store.dispatch(SubjectContract.Intent.SetMode(tabs[index].first))
}

/**
 * Builds the screen's LazyColumn: a fixed top item, then items chosen by the current browse mode.
 */
@Composable
private fun subjectContent(
    spacing: PriveraSpacing,
    state: State<SubjectContract.State>,
    store: SubjectStore,
    tabs: List<Pair<CatalogBrowseMode, String>>,
    mistakesTab: Int,
    navController: NavController,
    route: SubjectRoute,
    colors: SubjectColors,
    padding: PaddingValues,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(
            start = spacing.gutter,
            top = 18.dp,
            end = spacing.gutter,
            bottom = spacing.xxl,
        ),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The top item's key is constant, so it keeps its identity while the items below change
        // with the mode.
        item("top") {
            topItemContent(store, tabs, mistakesTab, state)
        }

        // Контент зависит от режима просмотра; секционный режим — одна карточка-группа.
        val st = state.value
        // There is no tab for BY_REVIEW; here it is dispatched by the review card in the top item.
        when (st.mode) {
            CatalogBrowseMode.BY_GRADE -> item("grades") {
                // Tapping a grade opens the article list for this subject and that grade.
                GradeGrid(state.value.grades) { grade -> navController.navigate(ArticleListRoute(route.subject, grade)) }
            }
            CatalogBrowseMode.BY_SECTION -> item("sections") {
                // All sections share one card; sectionRows draws dividers between them.
                CardGroup { sectionRows(state.value, navController, route, colors) }
            }
            CatalogBrowseMode.BY_REVIEW -> reviewContent(state.value, route, navController)
            CatalogBrowseMode.BY_MISTAKES -> mistakesContent(state.value, route, navController)
            // Chip and class taps dispatch SelectExam carrying the chip label or exam id.
            CatalogBrowseMode.BY_EXAM -> examContent(state.value, route, navController) { id ->
                store.dispatch(SubjectContract.Intent.SelectExam(id))
            }
        }
    }
}

@Composable
private fun backButtonContent(
    onBack: () -> Unit) {
    BackButton(onBack)
}

// Заголовок экрана помечается как heading для доступности.
private val headingSemantics: SemanticsPropertyReceiver.() -> Unit = { heading() }

/** Подписи у инструментов — на широком экране или если инструментов не больше двух. */
@Composable
private fun BoxWithConstraintsScope.headerTools(
    tools: List<Tool>,
    spacing: PriveraSpacing,
    colors: SubjectColors,
    onTool: (Tool) -> Unit) {
    // Follows the same rule as SubjectHeader: at a maxWidth of 360 dp with three tools, titled is
    // false and glyphs are shown. FlowRow wraps overflowing tools onto further lines instead of
    // scrolling.
    val titled = maxWidth >= TOOL_TITLES_FROM || tools.size <= 2
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(spacing.s),
        verticalArrangement = Arrangement.spacedBy(spacing.s),
    ) {
        for (tool in tools) {
            if (titled) {
                ToolChip(tool, colors, onClick = { onTool(tool) })
            } else {
                ToolGlyph(tool, colors, onClick = { onTool(tool) })
            }
        }
    }
}

// Content of a tool chip: the glyph box followed by the title, in a row.
@Composable
private fun toolChipContent(colors: SubjectColors, tool: Tool) {
    Row(
        Modifier.padding(start = 6.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph box is at least 28 by 28 dp and widens for longer glyphs. The subject's
        // content colour is drawn on its container colour.
        Box(
            Modifier
                .defaultMinSize(minWidth = 28.dp, minHeight = 28.dp)
                .background(colors.container, MaterialTheme.shapes.extraSmall)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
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

// Groups due for review; opening one starts a review quiz for that group.
@Composable
private fun LazyItemScope.ReviewGroups(
    s: SubjectContract.State, nav: NavController, route: SubjectRoute,
) {
    // QuizHtml is taken into a local so questionsWord can be bound as a function reference and
    // remembered once.
    val html = QuizHtml
    // A group with a null exam or articleId passes empty strings for those QuizRoute fields, with
    // review set to true.
    GroupList(
        groups = s.review,
        word = remember { html::questionsWord },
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
    // Whole-subject review sets only subject and review, unlike ReviewGroups, which also passes a
    // group's exam and article.
    val navigate = remember(nav, route) { { nav.navigate(QuizRoute(subject = route.subject, review = true)) } }
    Button(
        onClick = navigate,
        modifier = Modifier.height(48.dp),
    ) {
        // The button label shows reviewCount, the same figure the top review card uses.
        Text("Повторить (${s.reviewCount})")
    }
}
/**
 * Shows the number at the top and «класс» at the bottom. SpaceBetween pushes them apart because
 * fillMaxSize takes the card's full 100 dp height.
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

// Card that offers to re-solve the questions answered wrongly in this subject.
@Composable
private fun solveAllContent(
    navController: NavController,
    route: SubjectRoute,
    state: SubjectContract.State,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = PriveraTheme.colors.attentionContainer,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs)) {
                SectionLabel("Работа над ошибками", color = PriveraTheme.colors.attention)
                // Example: mistakeCount 21 makes waitWord choose «ждёт», while 3 or 11 makes it
                // choose «ждут». The noun between them comes from questionsWord.
                Text(
                    "${state.mistakeCount} ${QuizHtml.questionsWord(state.mistakeCount)} ${waitWord(state.mistakeCount)} повторного решения",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                )
            }
            // Only the subject and mistakes are set, so the other QuizRoute fields keep
            // their defaults.
            Button(
                onClick = { navController.navigate(QuizRoute(subject = route.subject, mistakes = true)) },
                modifier = Modifier.height(48.dp),
            ) { Text("К повтору", style = MaterialTheme.typography.labelLarge) }
        }
    }
}

/**
 * A null articleId or exam becomes an empty string through orEmpty, matching what ReviewGroups
 * does with ?: "".
 */
private fun navigateToMistakeGroup(
    navController: NavController,
    route: SubjectRoute,
    group: QuestionGroup,
) {
    navController.navigate(
        QuizRoute(
            articleId = group.articleId.orEmpty(),
            subject = route.subject,
            exam = group.exam.orEmpty(),
            mistakes = true,
        ),
    )
}

// Horizontally scrollable row of exam chips; the selected one is highlighted.
@Composable
private fun ExamChips(state: SubjectContract.State, onSelectExam: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
        verticalAlignment = Alignment.Top
    ) {
        // A chip is selected when its label equals selectedChip, and its tap passes that label to
        // onSelectExam.
        state.examChips.forEach { chip ->
            ExamChip(
                label = chip,
                selected = state.selectedChip == chip,
                onClick = { onSelectExam(chip) }
            )
        }
    }
}

// Exam-specific list items: class selector, daily plan and task forecast.
@Composable
private fun VprClasses(state: SubjectContract.State, onSelectExam: (String) -> Unit) {
    Column {
        // The label asks for a choice while the bare VPR group is selected, and reads «Класс» once
        // a class has been chosen.
        SectionLabel(
            if (state.selectedExam == "ВПР") "Выберите класс" else "Класс",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s), verticalAlignment = Alignment.Top) {
            state.vprExams.forEach { exam ->
                val label = ExamLabel.vprClass(exam)
                val selected = state.selectedExam == exam
                // Remembered per exam and callback, so each chip keeps the same onClick across
                // recompositions.
                val onClick = remember(onSelectExam, exam) { { onSelectExam(exam) } }
                ExamChip(label, selected, onClick)
            }
        }
    }
}

@Composable
private fun PlanItem(route: SubjectRoute, state: SubjectContract.State, navController: NavController) {
    // Keyed on the whole state, so the lambda is rebuilt whenever state changes and always
    // navigates with the current selectedExam.
    val onClick = remember(navController, route, state) { { navController.navigate(PlanRoute(route.subject, state.selectedExam)) } }
    // The plan passed in is looked up in plans by the selected exam.
    PlanEntry(route.subject, state.selectedExam, state.plans[state.selectedExam], onClick)
}

@Composable
private fun ForecastItem(route: SubjectRoute, state: SubjectContract.State, navController: NavController) {
    // Each task's raw label becomes the QuizRoute exam, the same route that taskRows builds for a
    // task row.
    val onTaskClick = remember(navController, route) {
        { task: ExamTask ->
            navController.navigate(QuizRoute(subject = route.subject, exam = task.label.raw))
        }
    }
    ForecastCard(route.subject, state.selectedExam, state.tasksOfSelectedExam, onTaskClick)
}

/** Пункт списка: ввод кода варианта текущего экзамена. */
private fun LazyListScope.variantEntryItem(
    route: SubjectRoute,
    state: SubjectContract.State,
    navController: NavController,
) {
    // onOpen uses this call's state.selectedExam, the same exam that appears in the item key.
    item(key = "variant-${state.selectedExam}") {
        val subjectId = route.subject
        val exam = state.selectedExam
        VariantEntry(
            subject = subjectId,
            exam = exam,
            onOpen = { navController.navigate(VariantRoute(route.subject, state.selectedExam)) },
            onOpenOther = { s, e -> openVariantEntry(navController, s, e) },
        )
    }
}

/** Пункт списка: история прохождений вариантов текущего экзамена. */
private fun LazyListScope.variantHistoryItem(
    route: SubjectRoute,
    state: SubjectContract.State,
    navController: NavController,
) {
    // The key carries the exam, so history for one exam does not reuse the item of another.
    item(key = "variant-history-${state.selectedExam}") {
        val subjectId = route.subject
        val exam = state.selectedExam
        VariantHistoryEntry(
            subject = subjectId,
            exam = exam,
            onOpen = { navController.navigate(VariantHistoryRoute(route.subject, state.selectedExam)) },
        )
    }
}

/** Строки задач выбранного экзамена: название, число вопросов и доля верных ответов. */
@Composable
private fun ColumnScope.taskRows(
    state: SubjectContract.State,
    navController: NavController,
    route: SubjectRoute,
) {
    // Dividers go between rows only, never before the first.
    state.tasksOfSelectedExam.forEachIndexed { idx, task ->
        if (idx > 0) GroupDivider()
        val count = "${task.total} ${QuizHtml.questionsWord(task.total)}"
        // The percentage uses integer division and truncates: 7 correct out of 9 answered gives
        // 700 / 9 = 77 %. When nothing has been answered, only the count is shown and no division
        // happens.
        NavRow(
            title = task.label.title,
            subtitle = if (task.answered == 0) count
            else "$count, верно ${task.correct * 100 / task.answered} %",
            exam = task.label.exam,
            onClick = {
                navController.navigate(QuizRoute(subject = route.subject, exam = task.label.raw))
            },
        )
    }
}

/** Пункт списка: карточка с задачами выбранного экзамена. */
private fun LazyListScope.tasksItem(
    state: SubjectContract.State,
    navController: NavController,
    route: SubjectRoute,
) {
    item(key = "exam-tasks-${state.selectedExam}") {
        CardGroup {
            taskRows(state, navController, route)
        }
    }
}

/** Подпись чипа выбора экзамена, выровненная по центру. */
@Composable
private fun examChipLabel(label: String) {
    // The 16 dp minimum width with centred text keeps one-character labels centred in their chip.
    Text(label, modifier = Modifier.widthIn(min = 16.dp), textAlign = TextAlign.Center)
}

/** Строки группы: название темы и счётчик/самопроверка, переход по тапу. */
@Composable
private fun ColumnScope.groupRows(
    groups: List<QuestionGroup>,
    word: (Int) -> String,
    onOpen: (QuestionGroup) -> Unit,
) {
    groups.forEachIndexed { idx, group ->
        if (idx > 0) GroupDivider()
        // word picks the noun for the count: questionsWord for review groups, MistakesWordRef for
        // mistake groups.
        val count = "${group.count} ${word(group.count)}"
        // Groups with an articleId are marked as self-check before the count; the others show the
        // count alone.
        NavRow(
            title = group.title,
            subtitle = if (group.articleId != null) "самопроверка — $count" else count,
            onClick = { onOpen(group) },
        )
    }
}

/** The block above the list: the review card and the tabs; the mistakes tab shows its count. */
@Composable
private fun LazyItemScope.topItemContent(
    store: SubjectStore,
    tabs: List<Pair<CatalogBrowseMode, String>>,
    mistakesTab: Int,
    state: State<SubjectContract.State>,
) {
    // s is read once, so the card and the tabs use the same snapshot of state.
    val s = state.value
    val colors = PriveraTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        if (s.showsReview) {
            val count = s.reviewCount
            // With a count of 0, the card shows the done texts instead. Its click still switches
            // to review mode.
            EntryCard(
                label = if (count > 0) ReviewText.HOME_LABEL else ReviewText.DONE_LABEL,
                title = if (count > 0) ReviewText.homeTitle(count) else ReviewText.DONE_TITLE,
                onClick = remember(store) { { store.dispatch(SubjectContract.Intent.SetMode(CatalogBrowseMode.BY_REVIEW)) } },
                caption = if (count > 0) ReviewText.ahead(s.reviewOutlook) else ReviewText.DONE_SIDE,
                accent = colors.attention,
                // Once the review tab is chosen, the card drops its attention tint.
                accentContainer = if (s.mode == CatalogBrowseMode.BY_REVIEW) colors.card else colors.attentionContainer,
            ) {
                Icon(Icons.Outlined.Replay, contentDescription = null, tint = colors.attention)
            }
        }
        // With mistakeCount 4 the mistakes label becomes «Ошибки · 4»; with 0 it stays bare. In
        // review mode, selected is -1 because no tab carries BY_REVIEW.
        SegmentedTabs(
            labels = tabs.mapIndexed { i, (_, label) ->
                if (i == mistakesTab && s.mistakeCount > 0) "$label · ${s.mistakeCount}" else label
            },
            selected = tabs.indexOfFirst { it.first == s.mode },
            onSelect = { selectTab(store, tabs, it) },
        )
    }
}

/** Rows of the subject's sections; each opens the lessons of its section. */
@Composable
private fun ColumnScope.sectionRows(
    state: SubjectContract.State,
    navController: NavController,
    route: SubjectRoute,
    colors: SubjectColors,
) {
    state.sections.forEachIndexed { index, section ->
        if (index > 0) GroupDivider()
        // Each row opens the article list filtered by its section slug. The badge text comes from
        // sectionGlyph, applied to the subject, slug and title.
        NavRow(
            title = section.title,
            onClick = { navController.navigate(ArticleListRoute(subject = route.subject, section = section.slug)) },
            leading = { GlyphBadge(sectionGlyph(route.subject, section.slug, section.title), colors, size = 48.dp) },
        )
    }
}

/** The mistakes tab of a subject with no mistakes. */
@Composable
private fun noMistakesContent() {
    EmptyNote(
        title = "Ошибок нет",
        text = "Вопросы, на которые вы ответите неверно, соберутся здесь — их можно будет решить заново.",
    )
}

/** Mistake groups of the subject; a group opens the work on its mistakes. */
@Composable
private fun mistakeGroupsContent(state: SubjectContract.State, navController: NavController, route: SubjectRoute) {
    // Each group opens a mistakes quiz through navigateToMistakeGroup.
    GroupList(state.mistakes, MistakesWordRef) { group -> navigateToMistakeGroup(navController, route, group) }
}

/**
 * Serves VariantEntry's onOpenOther, whose subject and exam can differ from the current route.
 */
private fun openVariantEntry(navController: NavController, subject: String, exam: String) {
    navController.navigate(VariantRoute(subject, exam))
}
