package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.EntryCard
import com.mitafen.privera.designsystem.components.SectionLabel

@Composable
private fun SectionHeading(text: String) {
  // Отмечает подпись как заголовок раздела для служб доступности.
  SectionLabel(
    text,
    modifier = Modifier.semantics(mergeDescendants = false) { heading() },
  )
}

/**
 * Card for today's reviews: the total count as title, with a per-subject breakdown as caption.
 */
@Composable
private fun ReviewCard(state: CatalogContract.State, onClick: () -> Unit) {
  val colors = PriveraTheme.colors
  val title = ReviewText.homeTitle(state.reviewCount)
  // An empty breakdown becomes null, so the card gets no caption rather than an empty one.
  val breakdown = ReviewText.homeBreakdown(state.subjects, state.reviewBySubject).takeIf { it.isNotEmpty() }
  EntryCard(
    label = "Повторить сегодня",
    title = title,
    onClick = onClick,
    caption = breakdown,
    accent = colors.attention,
    accentContainer = colors.attentionContainer,
  ) {
    // The icon is decorative: the label and title already carry the meaning, so screen readers
    // skip it.
    Icon(Icons.Outlined.Replay, contentDescription = null, tint = colors.attention)
  }
}
