package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.appconfig.openSafely
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.feature.sync.presentation.SyncText
import com.mitafen.privera.navigation.SyncRoute

@Composable
private fun ColumnScope.SyncRow(
    navController: NavController,
    state: State<SettingsContract.State>,
) {
    // The subtitle reads state.value during composition, so the row recomposes when syncOn or
    // syncedAt changes.
    NavRow(
        title = "Синхронизация",
        onClick = { navController.navigate(SyncRoute()) },
        subtitle = SyncText.brief(state.value.syncOn, state.value.syncedAt),
        leading = { SyncGlyph() },
    )
}

/* ───────────── Заголовок раздела ───────────── */

/** Отмечает элемент как заголовок для средств доступности. */
private fun Modifier.sectionHeading(): Modifier = semantics { heading() }

/* ───────────── Иконка проекта ───────────── */

@Composable
private fun ProjectGlyph(link: ProjectLink) {
    // A project with no subject passes an empty string as the colour key instead of null.
    GlyphBadge(
        glyph = link.project.glyph,
        color = PriveraTheme.colors.subject(link.project.subject ?: ""),
    )
}

/* ───────────── Строки-связи с проектами ───────────── */

@Composable
private fun ColumnScope.ProjectLinks(
    state: State<SettingsContract.State>,
    uriHandler: UriHandler,
) {
    // Dividers go only between rows, never before the first one. An empty project list draws
    // nothing.
    state.value.projects.forEachIndexed { i, link ->
        if (i > 0) GroupDivider()
        // The click opens link.url through openSafely with the caller's UriHandler, not by calling
        // the handler directly.
        NavRow(
            title = link.project.title,
            onClick = { openSafely(uriHandler, link.url) },
            subtitle = link.project.text,
            leading = { ProjectGlyph(link) },
            trailing = { ExternalMark() },
        )
    }
}
