/*
 * Lays out the settings screen as one vertically scrolling column that shows a support card, three
 * card groups, an optional project-links section and a footer. The state is read here only to
 * decide which optional parts appear, while the same State holder is passed down to the card
 * composables so they read the fields they need themselves. The store, the notification permission
 * and the NavController are only forwarded to the children or used in click handlers, so all state
 * changes happen outside this function.
 */
package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.reminders.NotificationPermission
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.priveraMark
import com.mitafen.privera.navigation.SupportRoute

// Scrollable body of the settings screen: support card, setting groups,
// optional projects section and the footer with app name and copyright.
@Composable
internal fun SettingsContent(
    spacing: PriveraSpacing,
    navController: NavController,
    stateDelegate: State<SettingsContract.State>,
    store: SettingsStore,
    permission: NotificationPermission,
    padding: PaddingValues,
) {
    // Reading through the delegate ties this composable's recomposition to the state, so toggling
    // supportShown or changing projects updates which sections are shown.
    val state by stateDelegate
    // Modifier order matters: the incoming padding is applied before verticalScroll, so it stays
    // fixed while scrolling, and the gutter padding after it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.gutter, vertical = spacing.xl),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        if (state.supportShown) {
            // Tapping the card navigates to SupportRoute; the supported flag and note are passed
            // through as they stand.
            SupportCard(state.supported, state.supportNote, { navController.navigate(SupportRoute) })
        }
        CardGroup { CardContent(spacing, store, stateDelegate) }
        CardGroup { SettingsCardContent(spacing, permission, stateDelegate, store) }
        CardGroup { SyncRow(navController, stateDelegate) }
        // An empty project list drops the whole section, heading included, so no label is left
        // without links under it.
        if (state.projects.isNotEmpty()) {
            // The URI handler is read only when the section is shown and is passed down, so
            // ProjectLinks opens its links through it.
            val uriHandler = LocalUriHandler.current
            Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
                SectionLabel("Проекты Proxima Studio", modifier = Modifier.sectionHeading())
                CardGroup { ProjectLinks(stateDelegate, uriHandler) }
            }
        }
        Row(
            modifier = Modifier.padding(horizontal = spacing.xs, vertical = spacing.s),
            horizontalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(imageVector = priveraMark, contentDescription = null, modifier = Modifier.size(40.dp), tint = PriveraTheme.colors.muted)
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(text = "Скрижаль", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold))
                SectionLabel("кладезь школьного знания · 1.2.0")
                Text(
                    text = "© 2026 Proxima Studio. Тексты, чертежи и задания защищены авторским правом. Копирование без разрешения запрещено.",
                    modifier = Modifier.padding(top = spacing.xs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
