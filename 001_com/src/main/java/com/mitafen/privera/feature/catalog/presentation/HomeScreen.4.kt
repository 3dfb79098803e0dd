package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.RecentArticle
import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.navigation.LibraryRoute
import com.mitafen.privera.navigation.SearchRoute
import com.mitafen.privera.navigation.SettingsRoute
import com.mitafen.privera.navigation.SubjectRoute

private val TILE_HEIGHT = 136.dp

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
    Tile(subject, modifier, height = null, onClick) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // rotate tilts only the drawing, so the glyph's layout box and centring stay as if it
            // were upright.
            Text(subject.emoji, style = glyph.copy(fontSize = 32.sp), modifier = Modifier.rotate(-8f))
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            MarkerText(subject.title, colors.ink, maxLines = 2)
            gradeRange(grades)?.let {
                // The dimmed ink keeps the grade line visually below the title, which uses full
                // ink.
                MarkerText(it, colors.ink.copy(alpha = 0.72f), fontSize = 8.sp)
            }
        }
    }
}

/** Маленький плейсмент фиксированной высоты. */
@Composable
private fun SmallTile(subject: Subject, modifier: Modifier, onClick: () -> Unit) {
    val colors = PriveraTheme.colors.subject(subject.slug)
    val glyph = PriveraTheme.text.glyph
    Tile(subject, modifier, height = TILE_HEIGHT, onClick) {
        Text(subject.emoji, style = glyph.copy(fontSize = 26.sp), modifier = Modifier.rotate(-6f))
        MarkerText(
            text = subject.title,
            color = colors.ink,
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
    Surface(
        onClick = onClick,
        modifier = modifier.let { if (height != null) it.height(height) else it },
        shape = MaterialTheme.shapes.large,
        color = PriveraTheme.colors.subject(subject.slug).tile,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) { content() }
    }
}

/** «5–6 класс» из доступных классов предмета. */
private fun gradeRange(grades: List<Int>): String? {
    // minOrNull returns null on an empty list, so a subject with no grades gets no range line, and
    // max() below only runs on a non-empty list. For example, [5, 6] gives "5–6 класс" and [7]
    // gives "7 класс".
    val min = grades.minOrNull() ?: return null
    val max = grades.max()
    return if (min == max) "$min класс" else "$min–$max класс"
}

/**
 * Reading .value from a composable caller subscribes that caller to changes in the state.
 */
private fun homeScreenState(state: State<CatalogContract.State>): CatalogContract.State {
    return state.value
}

private fun homeScreenMerges(merges: State<Int>): Int {
    return merges.value
}

@Composable
private fun homeScreenHeader(navController: NavController) {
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
    // If the article's subject is not in the loaded list, the title is empty and the badge is
    // built from the slug alone. Reading state.value here ties this badge to updates of the
    // catalog state.
    val title = state.value.subjects.firstOrNull { it.slug == article.subjectSlug }?.title.orEmpty()
    GlyphBadge(
        glyph = subjectGlyph(article.subjectSlug, title),
        colors = colors,
        size = 52.dp,
    )
}

private fun navigateToSubject(navController: NavController, it: Subject) {
    navController.navigate(SubjectRoute(it.slug))
}
