package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitafen.privera.core.reminders.NotificationPermission
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs

// Dark-theme flag paired with its tab label.
private val THEMES = listOf(true to "Тёмная", false to "Светлая")

/**
 * Takes the State holder rather than its value, so the read happens here and state changes
 * recompose this content.
 */
@Composable
private fun ColumnScope.SettingsCardContent(
    spacing: PriveraSpacing,
    permission: NotificationPermission,
    uiState: State<SettingsContract.State>,
    store: SettingsStore,
) {
    // Auto-update switch.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 14.dp, end = spacing.l, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the label fill the free width and keeps the switch at the row's end.
        Text(
            text = "Обновлять автоматически",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        val autoUpdateState = uiState.value.autoUpdate
        // The switch shows only the stored value; a tap dispatches an intent and the switch moves
        // once the state updates.
        Switch(
            checked = autoUpdateState,
            onCheckedChange = remember(store) {
                { checked: Boolean -> store.dispatch(SettingsContract.Intent.SetAutoUpdate(checked)) }
            },
        )
    }

    GroupDivider()

    // Theme segmented tabs.
    Column(
        modifier = Modifier.padding(start = 18.dp, top = 14.dp, end = spacing.l, bottom = spacing.l),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Тема", style = MaterialTheme.typography.bodyLarge)
        // THEMES covers both flag values, so the index is always 0 (dark) or 1 (light), never -1.
        SegmentedTabs(
            options = THEMES.map { it.second },
            selectedIndex = THEMES.indexOfFirst { it.first == uiState.value.darkTheme },
            onSelected = remember(store) {
                { index: Int -> store.dispatch(SettingsContract.Intent.SetDarkTheme(THEMES[index].first)) }
            },
        )
    }

    // Reminder row, only where notification permission is supported.
    if (permission.supported) {
        // The divider sits inside the check, so no divider is drawn when the reminder row is
        // hidden.
        GroupDivider()
        ReminderRow(state = uiState.value, permission = permission, onIntent = remember(store) { store::dispatch })
    }
}
