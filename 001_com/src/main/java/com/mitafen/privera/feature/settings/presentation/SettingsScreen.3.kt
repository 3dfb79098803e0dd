package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.reminders.NotificationPermission
import com.mitafen.privera.core.reminders.reminderTimeLabel
import com.mitafen.privera.icons.getScheduleIcon

@Composable
private fun ReminderRow(
    state: SettingsContract.State,
    permission: NotificationPermission,
    onIntent: (SettingsContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    // This lives in plain remember, not in the contract state, so an open dialog is lost when the
    // activity is recreated.
    var pickingTime by remember { mutableStateOf(false) }

    // Переключатель напоминаний, выбор времени и предупреждение о запрете уведомлений.
    Column(
        modifier = Modifier
            .padding(
                start = 18.dp,
                top = 14.dp,
                end = spacing.l,
                bottom = 14.dp,
            ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            Text(
                text = "Напоминать о повторении",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The toggle intent goes out before the permission request, so the setting is kept
            // even if permission is refused. Permission is asked only when switching on.
            Switch(
                checked = state.remindersOn,
                onCheckedChange = { on ->
                    onIntent(SettingsContract.Intent.ToggleReminders(on))
                    if (on) permission.requestIfNeeded()
                },
            )
        }
        if (state.remindersOn) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.s),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = spacing.touch)
                    .clickable(onClickLabel = "Выбрать время", role = Role.Button, onClick = {
                        pickingTime = true
                    }),
            ) {
                // The label next to the icon already describes the row, so the icon has no
                // description.
                Icon(
                    getScheduleIcon(),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    "Каждый день в ${state.reminderMinute.reminderTimeLabel()} — если есть что повторить или ждёт план подготовки",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // This is shown whether or not reminders are on.
        if (state.notificationsDenied) {
            Text(
                "Уведомления запрещены в настройках телефона",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = spacing.xs),
            )
            TextButton(
                onClick = permission::openSystemSettings,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Открыть настройки") }
        }
    }
    if (pickingTime) {
        // reminderMinute counts minutes from midnight, so 1290 opens the picker at 21:30. The
        // picker state is created inside this branch, so each opening starts from the current
        // state rather than the last draft.
        val picker = rememberTimePickerState(
            initialHour = state.reminderMinute / 60,
            initialMinute = state.reminderMinute % 60,
            is24Hour = true,
        )
        // Dismissing or cancelling sends no intent, so the stored time changes only through the
        // confirm button.
        AlertDialog(
            onDismissRequest = { pickingTime = false },
            confirmButton = {
                TextButton(onClick = {
                    onIntent(
                        SettingsContract.Intent.SetReminderMinute(picker.hour * 60 + picker.minute)
                    )
                    pickingTime = false
                }) { Text("Готово") }
            },
            dismissButton = {
                TextButton(onClick = { pickingTime = false }) { Text("Отмена") }
            },
            text = { TimePicker(state = picker) },
        )
    }
}
