package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow

@Composable
fun HomeScreen(
    store: CatalogStore,
    navController: NavController,
) {
    val spacing = PriveraTheme.spacing
    // Collected as state so the screen recomposes whenever the store emits.
    val state by store.state.collectAsState()

    // The Scaffold's inner padding keeps the list clear of its slots. contentPadding then adds
    // room that items scroll through instead of being clipped at.
    Scaffold { padding ->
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
                // Keys must stay unique within this list, because Compose rejects duplicate keys.
                // Stable keys also keep each item's state when the list changes.
                item(key = "top") {
                    topItemContent(spacing, state, navController, this)
                }
                item(key = "tools") {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(spacing.m),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        SectionHeading("Инструменты")
                        CardGroup {
                            // A divider goes only between rows, so three tools give two dividers
                            // and none sits above the first.
                            Tools.all.forEachIndexed { index, tool ->
                                if (index > 0) GroupDivider()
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
}
