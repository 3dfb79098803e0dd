package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitafen.privera.core.reminders.NotificationPermission
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.icons.favoriteFilledIcon

@Composable
private fun SupportCardContent(
    supported: Boolean,
    spacing: PriveraSpacing,
) {
    // The icon is decorative and the text beside it carries the meaning, so there is no content
    // description.
    Icon(favoriteFilledIcon, null, modifier = Modifier.size(18.dp))
    Text(
        if (supported) "Поддержать ещё раз" else "Поддержать",
        modifier = Modifier.padding(start = spacing.s),
    )
}

/**
 * The RowScope receiver is never used. It only limits calls to inside a Row, so the suppression
 * silences the unused-receiver warning.
 */
@Suppress("UnusedReceiverParameter")
@Composable
private fun RowScope.SupportCardOutlinedLabel(label: @Composable () -> Unit) = label()

/**
 * Same as the outlined label: the RowScope receiver exists only to restrict where this can be
 * called.
 */
@Suppress("UnusedReceiverParameter")
@Composable
private fun RowScope.SupportCardFilledLabel(label: @Composable () -> Unit) = label()

/**
 * Turning reminders on asks for the notification permission first: a grant enables them, a refusal
 * sends [SettingsContract.Intent.NotificationsDenied] instead. Turning them off just disables them.
 */
private fun reminderToggled(
    permission: NotificationPermission,
    onIntent: (SettingsContract.Intent) -> Unit,
    on: Boolean,
) = if (on) permission.request { granted ->
    onIntent(
        if (granted) SettingsContract.Intent.SetReminders(true)
        else SettingsContract.Intent.NotificationsDenied,
    )
} else onIntent(SettingsContract.Intent.SetReminders(false))

@Composable
private fun ReminderPickerConfirm(
    onIntent: (SettingsContract.Intent) -> Unit,
    picker: TimePickerState,
    pickingTime: MutableState<Boolean>,
) {
    TextButton(
        {
            // Stores the time as minutes since midnight: 07:30 becomes 7 * 60 + 30 = 450. The
            // picker's hour runs 0..23, so values stay within 0..1439.
            onIntent(SettingsContract.Intent.SetReminderTime(picker.hour * 60 + picker.minute))
            pickingTime.value = false
        },
        content = {
            Text("OK")
        },
    )
}

@Composable
private fun ReminderPickerCancel(pickingTime: MutableState<Boolean>) {
    TextButton(
        {
            // Cancel only closes the picker and sends no intent, so the stored reminder time stays
            // as it was.
            pickingTime.value = false
        },
        content = {
            Text("Отмена")
        },
    )
}

// Compact heights pick a time by typing digits instead of dialing a clock.
@Composable
private fun ReminderTimePicker(picker: TimePickerState) {
    if (compactHeight()) TimeInput(picker) else TimePicker(picker)
}
