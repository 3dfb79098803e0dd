package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.components.SectionLabel

@Composable
private fun ColumnScope.CardContent(
    spacing: PriveraSpacing,
    store: SettingsStore,
    state: State<SettingsContract.State>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(spacing.l),
    ) {
        SectionLabel("Содержимое")

        state.value.summary?.let { summary ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each count feeds both the number and its word, so they always agree; equal
                // weights split the row in half.
                Count(ContentSummaryText.grouped(summary.subjects), ContentSummaryText.subjectsWord(summary.subjects), Modifier.weight(1f))
                Count(ContentSummaryText.grouped(summary.articles), ContentSummaryText.articlesWord(summary.articles), Modifier.weight(1f))
            }
            // Read once per composition so both freshness dates are compared against the same day.
            val today = ContentSummaryText.localDate(nowMillis())
            Note(
                title = state.value.updateMessage,
                text = ContentSummaryText.freshness(
                    downloaded = summary.lastDownloadedAt?.let(ContentSummaryText::localDate),
                    checked = state.value.lastCheckAt?.let(ContentSummaryText::localDate),
                    today = today,
                ),
            )
        } ?: state.value.updateMessage?.let { Note(title = it, text = null) } // without a summary only the update message is shown

        // Disabled while a check runs, so repeated taps cannot queue overlapping CheckUpdates
        // intents.
        FilledTonalButton(
            onClick = { store.dispatch(SettingsContract.Intent.CheckUpdates) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !state.value.checking,
            colors = ButtonDefaults.filledTonalButtonColors(contentColor = MaterialTheme.colorScheme.primary),
        ) {
            UpdateButtonLabel(state)
        }
    }
}

private fun autoUpdateOnChange(store: SettingsStore): (Boolean) -> Unit = { store.dispatch(SettingsContract.Intent.SetAutoUpdate(it)) }

/**
 * The index is a position in THEMES, so it must be 0 to 2; anything else throws. Only the Boolean?
 * half is dispatched, and null is the choice paired with the system label.
 */
private fun themeOnClick(store: SettingsStore): (Int) -> Unit = { store.dispatch(SettingsContract.Intent.SetDarkTheme(THEMES[it].first)) }

/**
 * Order matters because theme clicks look entries up by position.
 */
private val THEMES = listOf(false to "Светлая", true to "Тёмная", null to "Как в системе")
