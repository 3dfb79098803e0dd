package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.sync.ProgressSync
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.icons.PriveraMark
import org.koin.compose.koinInject

private val TILE_HEIGHT = 104.dp

@Composable
fun HomeScreen(
  store: CatalogStore,
  navController: NavController,
) {
  val state by store.state.collectAsStateWithLifecycle()
  val spacing: PriveraSpacing = PriveraTheme.spacing
  // Load on entry and again on every change signal from the progress sync.
  val progressSync = koinInject<ProgressSync>()
  val merges by progressSync.changes.collectAsStateWithLifecycle()
  // Keyed on the sync value, so the effect runs once on first composition and again only when that
  // value changes. Collection pauses below STARTED, so signals while in the background collapse
  // into at most one reload on return.
  LaunchedEffect(merges) { store.dispatch(CatalogContract.Intent.Load) }

  Scaffold(
    containerColor = MaterialTheme.colorScheme.background,
    topBar = { topBarContent(navController) },
    content = { padding -> homeContent(spacing, state, navController, padding) },
  )
}

@Composable
internal fun Brand() {
  Row(
    modifier = Modifier.padding(start = PriveraTheme.spacing.m),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Decorative: the brand name is read from the text beside it, so it isn't announced twice.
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
          // Marks the name as a heading so screen readers can jump to it.
          heading()
          contentDescription = "Скрижаль"
        },
      style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold),
    )
  }
}

@Composable
private fun SearchField(onClick: () -> Unit) {
  val c = PriveraTheme.colors
  // A clickable surface styled like a field, not a text input; typing happens wherever onClick
  // leads.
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
      // No description, because the "Поиск" label next to it already names the action.
      Icon(Icons.Filled.Search, null, tint = c.inkSecondary)
      Text("Поиск", color = c.inkSecondary)
    }
  }
}
