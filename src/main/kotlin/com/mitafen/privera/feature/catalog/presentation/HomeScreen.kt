/*
 * Builds the catalog home screen in Compose. HomeScreen collects the store's state and the
 * progress sync's change signal, and dispatches a Load intent on entry and each time that signal
 * changes. The Scaffold's top bar carries the header with library, settings and search navigation.
 * The body is a LazyColumn that stays empty until the catalog has subjects; after that it shows
 * the plan, review and last-read cards, the subject tiles and a tools list. Child composables
 * share one State object rather than a copied snapshot, and taps navigate through the
 * NavController with typed routes.
 */
package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.RecentArticle
import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.core.sync.ProgressSync
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.EntryCard
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.PriveraMark
import com.mitafen.privera.navigation.ArticleRoute
import com.mitafen.privera.navigation.LibraryRoute
import com.mitafen.privera.navigation.PlanRoute
import com.mitafen.privera.navigation.QuizRoute
import com.mitafen.privera.navigation.SearchRoute
import com.mitafen.privera.navigation.SettingsRoute
import com.mitafen.privera.navigation.SubjectRoute
import org.koin.compose.koinInject

/**
 * Fixed height of a small tile. The large tile spans two of these plus the gap between them: 104 *
 * 2 + 10 = 218dp.
 */
private val TILE_HEIGHT = 104.dp

@Composable
fun HomeScreen(
  store: CatalogStore,
  navController: NavController,
) {
  // Kept as a State object rather than a delegated value so it can be handed to the children. Each
  // child that reads `.value` subscribes itself to state changes.
  val stateDelegate = store.state.collectAsStateWithLifecycle()
  val spacing: PriveraSpacing = PriveraTheme.spacing
  // Load on entry and again on every change signal from the progress sync.
  val progressSync = koinInject<ProgressSync>()
  // Each new value from the sync's changes flow recomposes HomeScreen and becomes the key of the
  // effect below.
  val merges by progressSync.changes.collectAsStateWithLifecycle()
  // Keyed on merges, so Load runs on first composition and again only when merges changes to a
  // different value. An equal value does not relaunch the effect.
  LaunchedEffect(merges) { store.dispatch(CatalogContract.Intent.Load) }

  // The Scaffold's padding is passed into homeContent so the list starts below the top bar rather
  // than behind it.
  Scaffold(
    containerColor = MaterialTheme.colorScheme.background,
    topBar = { homeScreenHeader(navController) },
    content = { padding -> homeContent(spacing, stateDelegate, navController, padding) },
  )
}

@Composable
internal fun Brand() {
  Row(
    modifier = Modifier.padding(start = PriveraTheme.spacing.m),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Decorative: the description is null, so screen readers skip the mark and read the text next
    // to it.
    Icon(
      imageVector = PriveraMark,
      contentDescription = null,
      modifier = Modifier.size(34.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
    Text(
      "Скрижаль",
      modifier =
        Modifier.semantics {
          // Marks the brand name as a heading so accessibility services can jump to it.
          heading()
          // Replaces the text that accessibility services read out; here it is the same string
          // that is shown.
          contentDescription = "Скрижаль"
        },
      style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold),
    )
  }
}

@Composable
private fun SearchField(onClick: () -> Unit) {
  val c = PriveraTheme.colors
  // A clickable surface styled as a field, not a text input. Tapping it only calls onClick, and
  // the caller uses that to navigate to search.
  Surface(
    onClick = onClick,
    shape = MaterialTheme.shapes.medium,
    color = c.card,
    border = BorderStroke(1.dp, c.hairline),
    modifier = Modifier.fillMaxWidth().height(52.dp),
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The icon has no description because the "Поиск" label beside it already names the action.
      Icon(Icons.Filled.Search, null, tint = c.muted)
      Text("Поиск", color = c.muted)
    }
  }
}

@Composable
private fun SectionHeading(text: String) {
  // Отмечает подпись как заголовок раздела для служб доступности.
  SectionLabel(
    text,
    modifier = Modifier.semantics(mergeDescendants = false) { heading() },
  )
}

@Composable
private fun ReviewCard(state: CatalogContract.State, onClick: () -> Unit) {
  val colors = PriveraTheme.colors
  // The title is built from the total review count. The caller only shows this card when that
  // count is positive.
  val title = ReviewText.homeTitle(state.reviewCount)
  // An empty breakdown string becomes null, so EntryCard gets no caption instead of a blank one.
  val breakdown = ReviewText.homeBreakdown(state.subjects, state.reviewBySubject).takeIf { it.isNotEmpty() }
  EntryCard(
    label = "Повторить сегодня",
    title = title,
    onClick = onClick,
    caption = breakdown,
    accent = colors.attention,
    accentContainer = colors.attentionContainer,
  ) {
    Icon(Icons.Outlined.Replay, contentDescription = null, tint = colors.attention)
  }
}


/**
 * Lays out the first three subjects as one large tile beside two stacked small tiles, then the
 * rest in rows of two. With 6 subjects, for example, index 0 is large and 1 and 2 are stacked; the
 * remaining 3, 4 and 5 chunk into [3, 4] and [5], so subject 5 sits alone in the last row. With
 * fewer than 3 subjects, all of them go straight to the paired rows.
 */
@Composable
private fun SubjectTiles(
    subjects: List<Subject>,
    grades: Map<String, List<Int>>,
    onOpen: (Subject) -> Unit,
) {
    val gap = 10.dp
    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        var rest = subjects
        // The top block needs exactly three subjects, so a list shorter than that skips it.
        if (subjects.size >= 3) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // The height 2 * TILE_HEIGHT + gap matches the right column's two small tiles and
                // their spacing, so both columns end level.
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
            // Drops the three subjects already placed so they are not repeated in the paired rows.
            rest = subjects.drop(3)
        }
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

/** Основной плейсмент — предмет с диапазоном классов. */
@Composable
private fun LargeTile(
    subject: Subject,
    grades: List<Int>,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = PriveraTheme.colors.subject(subject.slug)
    val glyph = PriveraTheme.text.glyph
    // Passes a null height so Tile keeps the caller's modifier, which already sets the doubled
    // height.
    Tile(subject, modifier, height = null, onClick) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // The glyph is tilted 8 degrees counter-clockwise. The small tile uses a smaller size
            // and a 6-degree tilt.
            Text(subjectGlyph(subject.slug, subject.title), style = glyph.copy(fontSize = 32.sp), modifier = Modifier.rotate(-8f))
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            MarkerText(subject.title, colors.onTile, maxLines = 2)
            // Shown only when gradeRange finds at least one grade.
            gradeRange(grades)?.let {
                // The dimmed colour keeps the grade line visually below the title, which uses the full
                // colour.
                MarkerText(it, colors.onTile.copy(alpha = 0.72f), fontSize = 8.sp)
            }
        }
    }
}

/** Маленький плейсмент фиксированной высоты. */
@Composable
private fun SmallTile(subject: Subject, modifier: Modifier, onClick: () -> Unit) {
    val colors = PriveraTheme.colors.subject(subject.slug)
    val glyph = PriveraTheme.text.glyph
    // Unlike the large tile, the height comes from TILE_HEIGHT, which Tile applies on top of the
    // caller's modifier.
    Tile(subject, modifier, height = TILE_HEIGHT, onClick) {
        Text(subjectGlyph(subject.slug, subject.title), style = glyph.copy(fontSize = 26.sp), modifier = Modifier.rotate(-6f))
        MarkerText(
            text = subject.title,
            color = colors.onTile,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun Tile(
    subject: Subject,
    modifier: Modifier,
    height: Dp?,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Background colour, height and click handling live here, so the large and small tiles differ
    // only in the content they pass in.
    Surface(
        onClick = onClick,
        modifier = modifier.let { if (height != null) it.height(height) else it },
        shape = MaterialTheme.shapes.large,
        color = PriveraTheme.colors.subject(subject.slug).tile,
    ) {
        // Centres the content on both axes inside a 10dp inset.
        Column(
            modifier = Modifier.fillMaxSize().padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) { content() }
    }
}

/** «5–6 класс» из доступных классов предмета. */
private fun gradeRange(grades: List<Int>): String? {
    // minOrNull returns null for an empty list, so the function returns early and the max() call
    // below never sees an empty list.
    val min = grades.minOrNull() ?: return null
    val max = grades.max()
    // For example, [7, 5, 6] gives "5–7 класс", and [5] gives "5 класс".
    return if (min == max) "$min класс" else "$min–$max класс"
}

/** Tile lettering: bold, centred, cut off with an ellipsis past [maxLines]. */
@Composable
private fun MarkerText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    fontSize: TextUnit = 14.sp,
) {
    // fontSize overrides only the size from titleSmall. The default is 14.sp; the large tile's
    // grade line passes 8.sp.
    Text(
        text,
        modifier = modifier,
        color = color,
        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold, fontSize = fontSize),
        textAlign = TextAlign.Center,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Reading value inside composition subscribes the caller to later state changes.
 */
private fun homeScreenState(state: State<CatalogContract.State>): CatalogContract.State {
    return state.value
}

private fun homeScreenMerges(merges: State<Int>): Int {
    return merges.value
}

@Composable
private fun homeScreenHeader(navController: NavController) {
    // remember(navController) keeps each click lambda the same instance across recompositions
    // until the controller changes.
    NotebookHeader(
        leading = null,
        title = { Text("Скрижаль") },
        actions = {
            IconButton(onClick = remember(navController) { { navController.navigate(LibraryRoute) } }) {
                Icon(Icons.Outlined.Star, contentDescription = null)
            }
            IconButton(onClick = remember(navController) { { navController.navigate(SettingsRoute) } }) {
                Icon(Icons.Outlined.Settings, contentDescription = null)
            }
        },
        footer = { SearchField(onClick = remember(navController) { { navController.navigate(SearchRoute) } }) },
    )
}

@Composable
private fun dailyBadge(daily: DailyPlan, colors: SubjectColors) {
    // The badge glyph is derived from daysLeft, and the badge is drawn as done when the plan is
    // finished.
    GlyphBadge(
        glyph = daysGlyph(daily.daysLeft),
        colors = colors,
        size = 52.dp,
        done = daily.finished,
    )
}

@Composable
private fun articleBadge(
    article: RecentArticle,
    colors: SubjectColors,
    state: State<CatalogContract.State>,
) {
    // Looks up the article's subject title by slug; with no match, an empty title is passed to
    // subjectGlyph.
    val title = state.value.subjects.firstOrNull { it.slug == article.subjectSlug }?.title.orEmpty()
    GlyphBadge(
        glyph = subjectGlyph(article.subjectSlug, title),
        colors = colors,
        size = 52.dp,
    )
}

private fun navigateToSubject(navController: NavController, subject: Subject) {
    // The subject screen is addressed by the subject's slug.
    navController.navigate(SubjectRoute(subject.slug))
}

// Home list item: daily plans, the review prompt and the last-read article (shown only when
// any of them is present), followed by the subject tiles.
@Composable
private fun LazyItemScope.HomeScreenItem(
  spacing: PriveraSpacing,
  stateDelegate: State<CatalogContract.State>,
  navController: NavController,
) {
  Column(verticalArrangement = Arrangement.spacedBy(spacing.section)) {
    // The same three conditions gate the sections below. When none holds, the whole group and its
    // spacing are skipped, so no empty gap appears above the subjects heading.
    if (stateDelegate.value.plans.isNotEmpty() || stateDelegate.value.reviewCount > 0 || stateDelegate.value.lastRead != null) {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        stateDelegate.value.plans.forEach { daily ->
          val plan = daily.plan
          val colors = PriveraTheme.colors.subject(plan.subject)
          // Falls back to the raw plan.subject slug when no loaded subject matches it.
          val title = stateDelegate.value.subjects.firstOrNull { it.slug == plan.subject }?.title ?: plan.subject
          EntryCard(
            "$title · ${plan.exam}",
            PlanText.countdown(daily.daysLeft),
            remember(navController, plan) { { navController.navigate(PlanRoute(plan.subject, plan.exam)) } },
            caption = PlanText.progress(daily),
            accent = colors.content,
          ) {
            dailyBadge(daily, colors)
          }
        }
        if (stateDelegate.value.reviewCount > 0) {
          // Opens the quiz in review mode.
          ReviewCard(stateDelegate.value, remember(navController) { { navController.navigate(QuizRoute(review = true)) } })
        }
        stateDelegate.value.lastRead?.let { article ->
          val colors = PriveraTheme.colors.subject(article.subjectSlug)
          EntryCard(
            "Продолжить чтение",
            article.title,
            remember(navController, article) { { navController.navigate(ArticleRoute(article.id)) } },
            caption = stateDelegate.value.lastReadPlace.ifEmpty { null },
          ) {
            articleBadge(article, colors, stateDelegate)
          }
        }
      }
    }
    // The subjects heading and tiles are always rendered, unlike the group above.
    Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
      SectionHeading("Предметы")
      SubjectTiles(
        stateDelegate.value.subjects,
        stateDelegate.value.gradesBySubject,
        remember(navController) { { subject: Subject -> navigateToSubject(navController, subject) } },
      )
    }
  }
}

@Composable
private fun homeContent(
    spacing: PriveraSpacing,
    stateDelegate: State<CatalogContract.State>,
    navController: NavController,
    padding: PaddingValues,
) {
    // The delegated read subscribes homeContent itself, so the list rebuilds when subjects go from
    // empty to non-empty.
    val state by stateDelegate
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(
            start = spacing.gutter,
            top = spacing.xl,
            end = spacing.gutter,
            bottom = spacing.xxl,
        ),
        verticalArrangement = Arrangement.spacedBy(spacing.section),
    ) {
        // Nothing is listed until the catalog has subjects.
        if (state.subjects.isNotEmpty()) {
            // Fixed keys keep each item's identity stable across recompositions of the LazyColumn.
            item(key = "top") {
                HomeScreenItem(spacing, stateDelegate, navController)
            }
            item(key = "tools") {
                Column(
                    verticalArrangement = Arrangement.spacedBy(spacing.m),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SectionHeading("Инструменты")
                    CardGroup {
                        // A divider goes before every row except the first, so dividers only ever
                        // sit between tools.
                        Tools.all.forEachIndexed { index, tool ->
                            if (index > 0) GroupDivider()
                            // Each row's badge is coloured by the tool's subject, and a tap
                            // navigates to the tool's own route.
                            NavRow(
                                title = tool.title,
                                leading = { GlyphBadge(glyph = tool.glyph, background = PriveraTheme.colors.subject(tool.subject)) },
                                onClick = { navController.navigate(tool.route) },
                                subtitle = tool.description,
                            )
                        }
                    }
                }
            }
        }
    }
}
