package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.navigation.SubjectRoute

@Composable
private fun subjectContent(
    spacing: PriveraSpacing,
    state: State<SubjectContract.State>,
    store: SubjectStore,
    tabs: List<CatalogBrowseMode>,
    mistakesTab: Int,
    navController: NavController,
    route: SubjectRoute,
    colors: SubjectColors,
    padding: PaddingValues,
) {
    // The outer padding shifts the whole list, while contentPadding scrolls with it. The first
    // item sits 18.dp below the top, the same as the gap between items.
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
        // Keys must stay unique within this list, so items added by the mode branches must not
        // reuse "top", "grades" or "sections".
        item("top") {
            topItemContent(store, tabs, mistakesTab, state, this)
        }

        // Контент зависит от режима просмотра; секционный режим — одна карточка-группа.
        val st = state.value
        // Every browse mode needs a branch here. Grades and sections each add one keyed item,
        // while the other modes add their items straight into this list.
        when (st.mode) {
            CatalogBrowseMode.BY_GRADE -> item("grades") { gradesItemContent(navController, route, state, this) }
            CatalogBrowseMode.BY_SECTION -> item("sections") {
                CardGroup { sectionCardContent(state, navController, route, colors, this) }
            }
            CatalogBrowseMode.BY_REVIEW -> reviewContent(this, state.value, route, navController)
            CatalogBrowseMode.BY_MISTAKES -> mistakesContent(this, state.value, route, navController)
            // Picking an exam goes to the store as an intent rather than changing state here.
            CatalogBrowseMode.BY_EXAM -> examContent(this, state.value, route, navController) { id ->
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
    // Decided once for the whole row, so every tool appears either as a titled chip or as a glyph,
    // never a mix of both.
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
