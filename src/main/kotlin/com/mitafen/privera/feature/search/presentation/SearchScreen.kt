/*
 * Renders the search page from a SearchStore's state and sends every user action back to that
 * store as an intent. On entry it dispatches Load once and focuses the query field. After that,
 * each edit dispatches Query and each chip tap dispatches Filter. A blank query shows recently
 * opened articles. Any other query shows article hits taken from the store, along with tools that
 * are matched here against the static Tools list. Scrolling snaps back to the top whenever the
 * query or subject changes. Taps navigate through the NavController to an ArticleRoute or to a
 * tool's own route.
 */
package com.mitafen.privera.feature.search.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.search.SearchNormalizer
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.designsystem.components.notebookGrid
import com.mitafen.privera.feature.catalog.presentation.Tools
import com.mitafen.privera.navigation.ArticleRoute

/**
 * Stateless about search results: everything shown comes from the collected store state plus the
 * locally filtered tools, so the store is the single owner of query, subject, hits and recent
 * articles.
 */
@Composable
fun SearchScreen(store: SearchStore, navController: NavController) {
    // Collected with lifecycle awareness, so collection pauses when the screen is not at least
    // started; every recomposition reads this one snapshot.
    val state by store.state.collectAsStateWithLifecycle()
    val sp = PriveraTheme.spacing
    // Remembered so the same requester survives recomposition; it is attached to the text field
    // further down, and requesting focus before that attachment can throw.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so this runs once each time the screen enters composition, after the first
    // frame has attached the field. runCatching swallows a focus failure so Load is never lost to
    // it.
    LaunchedEffect(Unit) {
        store.dispatch(SearchContract.Intent.Load)
        runCatching { requester.requestFocus() }
    }
    // Shared with the LazyColumn below so the effect can scroll it.
    val list = rememberLazyListState()
    // Сбрасываем прокрутку вверх при смене запроса/фильтра.
    var lastQuery by rememberSaveable { mutableStateOf(state.query) }
    // Both remembered values are saveable, so after rotation or returning from another screen they
    // still equal the current state and the effect does not jump the list to the top.
    var lastSubject by rememberSaveable { mutableStateOf(state.subject) }
    // Restarts on every query or subject change; on first entry the values match and nothing
    // scrolls. Example: typing "ab" after "a" updates lastQuery to "ab" and calls scrollToItem(0).
    LaunchedEffect(state.query, state.subject) {
        if (state.query != lastQuery || state.subject != lastSubject) {
            lastQuery = state.query
            lastSubject = state.subject
            list.scrollToItem(0)
        }
    }

    // Rebuilt on each recomposition; a hit whose subject slug is absent from this map simply gets
    // no subject label.
    val subjectTitles = state.subjects.associate { it.slug to it.title }
    // Tool titles and descriptions pass through the same normalizer, so matching is symmetric. If
    // the normalized query is empty, no tools match even when the raw query is not blank. An empty
    // subject means no filter, the same meaning as the "all subjects" chip.
    val query = SearchNormalizer.normalize(state.query)
    // Инструменты ищутся по названию и описанию с учётом выбранного предмета.
    val tools = if (query.isEmpty()) emptyList() else Tools.all.filter { tool ->
        (state.subject.isEmpty() || tool.subject == state.subject) &&
            (SearchNormalizer.normalize(tool.title).contains(query) ||
                SearchNormalizer.normalize(tool.description).contains(query))
    }

    // The top bar holds the search row, the chips and a divider. The scaffold padding pushes the
    // list below that bar.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .notebookGrid(PriveraTheme.colors.paperGrid, sp.notebookCell)
                    .statusBarsPadding()
                    .padding(top = sp.s, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(sp.m),
            ) {
                // Строка поиска с кнопкой «назад».
                Row(
                    Modifier.padding(start = sp.s, end = sp.l),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sp.xs),
                ) {
                    // Leaves the screen by popping the back stack; search state stays in the
                    // store.
                    BackButton(onClick = { navController.popBackStack() })
                    // Controlled field: the shown text is state.query, so an edit only appears
                    // after the store emits a new state. The clear icon exists only for a
                    // non-empty query and sends Query(""), which makes the query blank and shows
                    // the recent list again.
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = { store.dispatch(SearchContract.Intent.Query(it)) },
                        modifier = Modifier.weight(1f).focusRequester(requester),
                        placeholder = { Text("Найти конспект, инструмент…") },
                        trailingIcon = if (state.query.isNotEmpty()) {
                            { IconButton(onClick = { store.dispatch(SearchContract.Intent.Query("")) }) { SearchScreenSingletons.closeIconLambda() } }
                        } else null,
                        shape = MaterialTheme.shapes.medium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = PriveraTheme.colors.card,
                            unfocusedContainerColor = PriveraTheme.colors.card,
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = PriveraTheme.colors.hairline,
                            focusedPlaceholderColor = PriveraTheme.colors.muted,
                            unfocusedPlaceholderColor = PriveraTheme.colors.muted,
                        ),
                        singleLine = true,
                    )
                }
                // Чипы-фильтры по предметам.
                if (state.subjects.isNotEmpty()) {
                    // Only shown once subjects exist, and scrolls horizontally so any number of
                    // chips fits on one line.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                            .padding(horizontal = sp.gutter),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Selected when no subject is set; Filter("") clears the filter for both
                        // store hits and local tool matching.
                        SubjectChip("Все предметы", PriveraTheme.colors.muted, state.subject.isEmpty()) {
                            store.dispatch(SearchContract.Intent.Filter(""))
                        }
                        state.subjects.forEach { s ->
                            SubjectChip(s.title, PriveraTheme.colors.subject(s.slug).content, state.subject == s.slug) {
                                store.dispatch(SearchContract.Intent.Filter(s.slug))
                            }
                        }
                    }
                }
                // Closes the top bar visually; it is drawn even when there are no chips.
                HorizontalDivider(color = PriveraTheme.colors.hairline)
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            state = list,
            contentPadding = PaddingValues(
                start = sp.gutter, top = 18.dp, end = sp.gutter, bottom = sp.xxl,
            ),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Checked on the raw query, so a whitespace-only query still counts as blank and shows
            // recents.
            if (state.query.isBlank()) {
                if (state.recent.isNotEmpty()) {
                    // Fixed string keys let the LazyColumn keep each section's identity as
                    // sections appear and disappear.
                    item(key = "recent") {
                        Column {
                            SectionLabel("Недавние", Modifier.padding(bottom = sp.s))
                            // Dividers go between rows only, never above the first one.
                            state.recent.forEachIndexed { i, a ->
                                if (i > 0) GroupDivider()
                                // The minimum height of 48 dp keeps each recent row tall enough to
                                // tap comfortably.
                                Row(
                                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                        .clickable { navController.navigate(ArticleRoute(a.id)) },
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(sp.m),
                                ) {
                                    // Colour comes from the article's subject slug, matching the
                                    // chip dots.
                                    SubjectDot(PriveraTheme.colors.subject(a.subjectSlug).content)
                                    Text(a.title, style = MaterialTheme.typography.bodyLarge)
                                }
                            }
                        }
                    }
                }
            } else {
                // Uses visibleHits; the count shown in the header is the size of this list.
                val hits = state.visibleHits
                // The empty message waits until searching is false. Example: right after typing,
                // hits and tools may be empty while searching is true, and nothing is shown rather
                // than a premature "nothing found".
                if (hits.isEmpty() && tools.isEmpty() && !state.searching) {
                    item(key = "none") {
                        Column(
                            Modifier.fillMaxWidth().padding(horizontal = sp.s, vertical = sp.xxl),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(sp.s),
                        ) {
                            Text("Ничего не нашлось", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                            // The hint to pick "all subjects" is added only when a subject filter
                            // is active.
                            Text(
                                if (state.subject.isEmpty()) "Попробуйте короче — например, первые буквы слова."
                                else "Попробуйте короче — например, первые буквы слова — или выберите «Все предметы».",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                // The whole articles group is one lazy item, so the section and its count lay out
                // together.
                if (hits.isNotEmpty()) {
                    item(key = "articles") {
                        Column(verticalArrangement = Arrangement.spacedBy(sp.s)) {
                            SectionLabel("Статьи · ${hits.size}")
                            CardGroup {
                                hits.forEachIndexed { i, h ->
                                    if (i > 0) GroupDivider()
                                    // One tint per hit, reused for the dot and the subject label.
                                    val tint = PriveraTheme.colors.subject(h.subjectSlug).content
                                    Column(
                                        Modifier.fillMaxWidth().clickable { navController.navigate(ArticleRoute(h.id)) }
                                            .padding(horizontal = sp.l, vertical = 13.dp),
                                        verticalArrangement = Arrangement.spacedBy(5.dp),
                                    ) {
                                        // Subject label row appears only when the slug maps to a
                                        // known title.
                                        subjectTitles[h.subjectSlug]?.let { title ->
                                            Row(
                                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                SubjectDot(tint, size = 7)
                                                SectionLabel(title, color = tint)
                                            }
                                        }
                                        Text(h.title, style = MaterialTheme.typography.titleMedium)
                                        // Blank summaries are skipped so no empty line takes up
                                        // space.
                                        if (h.summary.isNotBlank()) {
                                            Text(
                                                h.summary,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Tools can appear alongside article hits; they are computed from the same
                // normalized query.
                if (tools.isNotEmpty()) {
                    item(key = "tools") {
                        Column(verticalArrangement = Arrangement.spacedBy(sp.s)) {
                            SectionLabel("Инструменты · ${tools.size}")
                            CardGroup {
                                tools.forEachIndexed { i, t ->
                                    if (i > 0) GroupDivider()
                                    // Each tool navigates to its own route; the glyph badge uses
                                    // the subject palette, so tools and articles share colours.
                                    NavRow(
                                        title = t.title,
                                        onClick = { navController.navigate(t.route) },
                                        description = t.description,
                                        leading = { GlyphBadge(t.glyph, PriveraTheme.colors.subject(t.subject)) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Чип-фильтр предмета с цветной точкой; выбранный чип инвертирован. */
@Composable
private fun SubjectChip(label: String, dot: Color, selected: Boolean, onClick: () -> Unit) {
    // Selected state inverts the colours: the container becomes onSurface and the label becomes
    // surface, with the border following the same colour so the chip reads as one solid pill.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = { SubjectDot(dot) },
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = PriveraTheme.colors.card,
            selectedContainerColor = MaterialTheme.colorScheme.onSurface,
            selectedLabelColor = MaterialTheme.colorScheme.surface,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = PriveraTheme.colors.hairline,
            selectedBorderColor = MaterialTheme.colorScheme.onSurface,
        ),
    )
}

/** Цветная точка предмета, размер в dp. */
@Composable
private fun SubjectDot(color: Color, size: Int = 8) {
    // Size is an integer in dp; the default of 8 is used for chips and recents, and hits pass 7.
    Box(Modifier.size(size.dp).background(color, CircleShape))
}
