/*
 * Builds the settings page as a scrolling list of sections for reminders, cloud backup, export and
 * updates, all read from one state object collected from SettingsViewModel. Each control forwards
 * user input to a view-model method and never changes the displayed values itself, so what is
 * shown changes only when the view model publishes new state. The only local UI state is the open
 * or closed flag of the reminder time dialog, kept inside ReminderRow.
 */
package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.Eyebrow
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.NotebookPage
import com.mitafen.privera.designsystem.components.PriveraButton
import com.mitafen.privera.designsystem.components.PriveraTimePickerDialog
import com.mitafen.privera.designsystem.theme.PriveraColors
import com.mitafen.privera.designsystem.theme.PriveraType
import com.mitafen.privera.di.AppViewModelFactory

/**
 * The view model defaults to one created through AppViewModelFactory, and the back button pops the
 * navigation back stack.
 */
@Composable
fun SettingsScreen(
    navController: NavController,
    viewModel: SettingsViewModel = viewModel(factory = AppViewModelFactory.get()),
) {
    // Every new state value triggers recomposition, which keeps each switch, the time label and
    // the update button in step with the view model.
    val state by viewModel.state.collectAsState()

    NotebookPage(
        header = {
            NotebookHeader(
                title = "Настройки",
                navigation = { BackButton { navController.popBackStack() } },
            )
        }
    ) {
        // weight(1f) makes the column take the height left under the header, so verticalScroll has
        // a bounded viewport to scroll within.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            Eyebrow(text = "НАПОМИНАНИЯ")
            Spacer(Modifier.height(8.dp))

            SwitchRow(
                label = "Включить напоминания",
                checked = state.remindersEnabled,
                onCheckedChange = { viewModel.setRemindersEnabled(it) }
            )

            // The time row exists only while reminders are on. Turning them off removes
            // ReminderRow from composition and discards its remembered dialog flag, so an open
            // picker closes.
            if (state.remindersEnabled) {
                Spacer(Modifier.height(12.dp))
                ReminderRow(
                    hour = state.reminderHour,
                    minute = state.reminderMinute,
                    onTimeChange = { h, m -> viewModel.setReminderTime(h, m) }
                )
            }

            Spacer(Modifier.height(24.dp))

            Eyebrow(text = "РЕЗЕРВНЫЕ КОПИИ")
            Spacer(Modifier.height(8.dp))

            SwitchRow(
                label = "Авто-бэкап в облако",
                checked = state.autoBackup,
                onCheckedChange = { viewModel.setAutoBackup(it) }
            )

            Spacer(Modifier.height(24.dp))

            Eyebrow(text = "ЭКСПОРТ")
            Spacer(Modifier.height(8.dp))

            // Both buttons use weight(1f), so they split the row width equally with an 8dp gap;
            // the same layout repeats in the updates row.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PriveraButton(
                    label = "Сохранить как HTML",
                    onClick = { viewModel.exportHtml() },
                    modifier = Modifier.weight(1f),
                )
                PriveraButton(
                    label = "Сохранить как PDF",
                    onClick = { viewModel.exportPdf() },
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(24.dp))

            Eyebrow(text = "ОБНОВЛЕНИЯ")
            Spacer(Modifier.height(8.dp))

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled while state.checking is true, so a second check cannot
                // start until the view model clears the flag.
                FilledTonalButton(
                    onClick = { viewModel.checkForUpdates() },
                    enabled = !state.checking,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(if (state.checking) "Проверяем…" else "Проверить обновления")
                }
                PriveraButton(
                    label = "Открыть Release",
                    onClick = { viewModel.openReleasePage() },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * The time comes from its parameters, so the label only updates after onTimeChange leads the
 * caller to pass new values.
 */
@Composable
private fun ReminderRow(
    hour: Int,
    minute: Int,
    onTimeChange: (Int, Int) -> Unit,
) {
    // Whether the time picker dialog is currently shown.
    var pickingTime by remember { mutableStateOf(false) }

    // Zero-padding gives two digits per field, so hour 9 and minute 5 become "09:05".
    val timeLabel = "%02d:%02d".format(hour, minute)
    PriveraButton(
        label = "Время: $timeLabel",
        onClick = { pickingTime = true },
        icon = Icons.Filled.Edit
    )

    // The dialog opens at the current time. Confirm sends the chosen hour and minute up and then
    // closes it, while dismiss closes it without any change.
    if (pickingTime) {
        PriveraTimePickerDialog(
            initialHour = hour,
            initialMinute = minute,
            onDismiss = { pickingTime = false },
            onConfirm = { h, m ->
                onTimeChange(h, m)
                pickingTime = false
            }
        )
    }
}

/**
 * The label is also set as the row's content description; only the Switch reacts to taps, not the
 * row or its label.
 */
@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Row at least 52dp tall with label left, Switch right.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the label the width the Switch leaves, so a long label wraps instead of
        // pushing the Switch off the edge.
        Text(
            text = label,
            style = PriveraType.body,
            color = PriveraColors.Ink,
            modifier = Modifier.weight(1f)
        )
        // The Switch is controlled: it flips only when the caller passes a new checked value after
        // handling onCheckedChange.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}
