/*
 * Draws the favorites screen from a `LibraryStore`'s state: favorite articles as a grid of cards,
 * or an empty note when there are none, followed by an optional list of recently opened articles.
 * Data flows one way. The screen collects `store.state`, dispatches `Load` when it enters
 * composition, and dispatches `RemoveFavorite` when a card's star is tapped. Opening an article
 * goes through the `NavController` with `ArticleRoute`. Subject labels come from
 * `state.subjectTitles`, keyed by `subjectSlug`, and accent colors come from the theme's
 * per-subject palette.
 */
package com.mitafen.privera.feature.library.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.RecentArticle
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.EmptyNote
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.starFilledIcon
import com.mitafen.privera.navigation.ArticleRoute

@Composable
fun LibraryScreen(
    store: LibraryStore,
    navController: NavController,
) {
    val state by store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing
    // Keyed on `Unit`, so `Load` is sent once each time this screen enters composition (for
    // example, again after returning from an article), not on every recomposition.
    LaunchedEffect(Unit) { store.dispatch(LibraryContract.Intent.Load) }

    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Избранное",
                leftAction = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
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
            verticalArrangement = Arrangement.spacedBy(26.dp),
        ) {
            // The whole favorites block is one lazy item with a stable key, so the grid rows
            // inside it are not laid out lazily.
            item(key = "favorites") {
                // An empty favorites list still produces this item, showing a hint about starring
                // articles instead of leaving a blank area.
                if (state.favorites.isEmpty()) {
                    EmptyNote(
                        title = "Пока пусто",
                        text = "Отметьте статью звездой в её шапке — она появится здесь.",
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Favorites are laid out as a two-column grid
                        state.favorites.chunked(2).forEach { pair ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each card gets weight 1f, so two cards split the row width
                                // evenly. A slug missing from `subjectTitles` gives the card an
                                // empty label rather than skipping it.
                                pair.forEach { article ->
                                    FavoriteCard(
                                        article = article,
                                        subjectTitle = state.subjectTitles[article.subjectSlug].orEmpty(),
                                        modifier = Modifier.weight(1f),
                                        onOpen = { navController.navigate(ArticleRoute(article.id)) },
                                        onRemove = { store.dispatch(LibraryContract.Intent.RemoveFavorite(article.id)) },
                                    )
                                }
                                // With an odd count, for example 5 favorites chunked into [2, 2,
                                // 1], the last row gets a weighted spacer so its single card stays
                                // half width instead of stretching across the row.
                                if (pair.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }

            // Unlike favorites, the recent section is dropped entirely when empty, with no
            // placeholder.
            if (state.recent.isNotEmpty()) {
                item(key = "recent") {
                    Column {
                        SectionLabel(
                            text = "Недавние",
                            modifier = Modifier.padding(bottom = spacing.s),
                        )
                        // Dividers go only before the second and later rows, so n articles get n−1
                        // separators.
                        state.recent.forEachIndexed { index, article ->
                            if (index > 0) GroupDivider()
                            // The whole row is the tap target for opening the article, and the
                            // minimum height of 56dp keeps short titles easy to hit.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .clickable { navController.navigate(ArticleRoute(article.id)) }
                                    .padding(vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // This small dot uses the same per-subject color as the favorite
                                // cards, tying the two sections together visually.
                                Box(
                                    Modifier
                                        .size(8.dp)
                                        .background(
                                            PriveraTheme.colors.subject(article.subjectSlug).content,
                                            CircleShape,
                                        ),
                                )
                                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Text(article.title, style = MaterialTheme.typography.bodyLarge)
                                    // The subject label is omitted when the slug has no title,
                                    // whereas `FavoriteCard` shows an empty label in that case.
                                    state.subjectTitles[article.subjectSlug]?.let { subject ->
                                        SectionLabel(text = subject)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one favorite as a rounded, bordered card tinted by its subject. Tapping the card body
 * calls `onOpen`, and the star button calls `onRemove`. The caller supplies the width through
 * `modifier` (a row weight in the grid), and the card adds only a minimum height of 132dp.
 */
@Composable
private fun FavoriteCard(
    article: RecentArticle,
    subjectTitle: String,
    modifier: Modifier,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = PriveraTheme.colors
    val subject = colors.subject(article.subjectSlug)
    Surface(
        onClick = onOpen,
        modifier = modifier.heightIn(min = 132.dp),
        shape = RoundedCornerShape(18.dp),
        color = colors.card,
        border = BorderStroke(1.dp, colors.hairline),
    ) {
        // Padding is applied only at start and bottom because the `IconButton`'s own touch area
        // fills the top-end corner; the title adds its own end padding at the Text below to
        // compensate.
        Column(
            modifier = Modifier.padding(start = 14.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.m),
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the label take all remaining width, pushing the star button to
                // the card's end edge.
                SectionLabel(
                    text = subjectTitle,
                    modifier = Modifier.weight(1f),
                    color = subject.content,
                )
                // The star handles its own tap with `onRemove`, separate from the card's `onOpen`
                // on the `Surface`.
                IconButton(onClick = onRemove) {
                    Icon(
                        imageVector = starFilledIcon,
                        contentDescription = "Убрать из избранного",
                        modifier = Modifier.size(20.dp),
                        tint = subject.content,
                    )
                }
            }
            // The title is bold `titleMedium` with no line limit, so long titles make the card
            // taller than the 132dp minimum.
            Text(
                text = article.title,
                modifier = Modifier.padding(end = 14.dp),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}
