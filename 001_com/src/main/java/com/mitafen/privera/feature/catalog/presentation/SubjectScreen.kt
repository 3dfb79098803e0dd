package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.navigation.SubjectRoute

@OptIn(ExperimentalAnimationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SubjectScreen(
    route: SubjectRoute,
    store: SubjectStore,
    navController: NavController,
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing
    val colors = PriveraTheme.colors.subject(route.subject)

    // Keyed on route, so Load is dispatched once per subject route and not again on every
    // recomposition.
    LaunchedEffect(route) {
        store.dispatch(SubjectContract.Intent.Load(route.subject))
    }

    // Exam and mistakes tabs appear only when the subject has content for them.
    val tabs = buildList {
        // Tab order sets the chip order, and a selected chip's index is looked up in this list.
        add(CatalogBrowseMode.BY_GRADE to "Классы")
        add(CatalogBrowseMode.BY_SECTION to "Разделы")
        if (state.examTasks.isNotEmpty()) add(CatalogBrowseMode.BY_EXAM to "Экзамен")
        if (state.showsMistakes) add(CatalogBrowseMode.BY_MISTAKES to "Ошибки")
    }
    val mistakesTab = tabs.indexOfFirst { it.first == CatalogBrowseMode.BY_MISTAKES }

    Scaffold(
        topBar = {
            SubjectHeader(
                title = route.subjectLabel,
                glyph = route.glyph,
                meta = state.headerMeta,
                colors = colors,
                tools = state.tools,
                onBack = { navController.popBackStack() },
                onTool = { router.open(Destination.Tool) },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(
            Modifier
                .padding(inner)
                .fillMaxSize()
                .padding(horizontal = spacing.s4),
        ) {
            ChipsRow(
                chips = tabs.map { it.second },
                selected = tabs.indexOfFirst { it.first == state.browseMode }.coerceAtLeast(0),
                onSelect = { store.dispatch(SubjectIntent.SetBrowseMode(tabs[it].first)) },
                modifier = Modifier.padding(vertical = spacing.s3h),
                scrollable = true,
            )
            // Keyed on browseMode, so each mode change cross-fades the panes over 140ms in and out
            // together.
            AnimatedContent(
                targetState = state.browseMode,
                transitionSpec = {
                    fadeIn(animationSpec = tween(140)) togetherWith fadeOut(animationSpec = tween(140))
                },
                label = "subject-pane",
            ) { mode ->
                when (mode) {
                    CatalogBrowseMode.BY_GRADE -> GradesPane(
                        pathItems = state.gradePathItems,
                        onOpenPath = { store.dispatch(SubjectIntent.OpenPath(it)) },
                    )
                    CatalogBrowseMode.BY_SECTION -> SectionsPane(
                        list = state.sectionList,
                        onOpenSection = { store.dispatch(SubjectIntent.OpenSection(it)) },
                    )
                    CatalogBrowseMode.BY_MISTAKES -> MistakesPane(
                        items = state.mistakeItems,
                        backLabel = state.mistakeHeader,
                        onRetrain = { router.open(mistakesTrainingRoute(it)) },
                    )
                    CatalogBrowseMode.BY_EXAM -> ExamPane(
                        items = state.examItems,
                        spacing = spacing,
                        subject = route.subject,
                        onStart = { store.dispatch(SubjectIntent.OpenExam(it)) },
                    )
                }
            }
        }
    }
}

private val TOOL_TITLES_FROM = 600.dp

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
    NotebookHeader(
        null,
        navigation = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(spacing.s2)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        glyph,
                        style = MaterialTheme.typography.headlineLarge,
                        color = colors.ink,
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
                if (tools.isNotEmpty()) {
                    // maxWidth is the width given to the header content, not the screen width, so
                    // padding around the header counts against the 600dp threshold.
                    BoxWithConstraints {
                        // Few tools, or a wide page, leave room for titled chips;
                        // otherwise they stay compact bare glyphs.
                        val wide = maxWidth >= TOOL_TITLES_FROM
                        // With the threshold of 2, one or two tools are always titled. Three tools
                        // at 400dp width get bare glyphs, and at 600dp or more they get titled
                        // chips.
                        if (tools.size <= TOOLS_ALWAYS_TITLED || wide) {
                            // Titled chips can be wider than the header, so this row scrolls
                            // horizontally. The glyph row does not scroll.
                            Row(
                                Modifier.horizontalScroll(rememberScrollState())
                                    .padding(end = spacing.s4),
                                horizontalArrangement = Arrangement.spacedBy(spacing.s2h),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The click lambda takes no parameter, so `it` here is the tool
                                // from forEach.
                                tools.forEach { ToolChip(it, colors) { onTool(it) } }
                            }
                        } else {
                            Row(
                                Modifier.padding(end = spacing.s4),
                                horizontalArrangement = Arrangement.spacedBy(spacing.s1h),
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
    // Each glyph remembers its own tooltip state, so tooltips show independently.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(tool.title) } },
        state = rememberTooltipState(),
    ) {
        // clip comes before clickable so the ripple stays circular. Padding after clickable puts
        // the padding inside the touch area: 17dp icon + 2×10dp = 37dp target.
        Box(
            Modifier
                .semantics { contentDescription = tool.title }
                .clip(CircleShape)
                .clickable(onClick = onClick)
                .padding(10.dp),
        ) {
            // The Box semantics already carry the tool title, so the icon gets no description of
            // its own and the title is not read twice.
            Icon(tool.glyph, null, tint = colors.ink, modifier = Modifier.size(17.dp))
        }
    }
}

// Wide header tool: bordered surface chip carrying the glyph and the tool title.
@Composable
private fun ToolChip(tool: Tool, colors: SubjectColors, onClick: () -> Unit) {
    val privera = PriveraTheme.colors
    Surface(
        onClick = onClick,
        modifier = Modifier.height(40.dp),
        shape = MaterialTheme.shapes.small,
        color = privera.card,
        border = BorderStroke(1.dp, privera.hairline),
    ) {
        Row(
            Modifier.padding(horizontal = PriveraTheme.spacing.s3h),
            horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title Text beside the icon is announced, so the icon gets no description.
            Icon(tool.glyph, null, tint = colors.ink, modifier = Modifier.size(15.dp))
            Text(
                tool.title,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
