package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.SectionLabel

/**
 * Plan setup form: reads everything from state and reports every edit through onIntent.
 */
@Composable
private fun Form(
    state: PlanContract.State,
    modifier: Modifier,
    onIntent: (PlanContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    // The date picker starts open while no date is chosen yet;
    // the date button toggles it afterwards.
    var pickingDate by remember { mutableStateOf(state.formDate == null) }
    // Nothing is drawn until today is known, because the date picker needs it as a reference; the
    // picker state above is remembered before this return.
    val today = state.today ?: return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.l),
    ) {
        androidx.compose.material3.Text(
            "Укажите дату экзамена и сколько первичных баллов хотите набрать. Каждый день план " +
                "даст задания, где по прогнозу теряется больше всего баллов, и вопросы, которые " +
                "пора повторить.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
            SectionLabel("Дата экзамена")
            OutlinedButton(
                onClick = { pickingDate = !pickingDate },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
            ) {
                Text(state.formDate?.let(::formatScreenDate) ?: "Выберите дату")
            }
            if (pickingDate) {
                CardGroup {
                    // Picking a date only sends the intent; the picker closes through onDismiss or
                    // the date button.
                    CompactDatePicker(
                        today = today,
                        selected = state.formDate,
                        modifier = Modifier.padding(spacing.s),
                        onSelect = { onIntent(PlanContract.Intent.FormDateChange(it)) },
                        onDismiss = { pickingDate = false },
                    )
                }
            }
            Text(
                "Дни ЕГЭ и ОГЭ — в расписании Рособрнадзора, дату ВПР назовёт школа.",
                color = PriveraTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
            SectionLabel("Цель")
            // The field is flagged only when text is present but did not yield a target, so an
            // empty field is never shown as an error.
            OutlinedTextField(
                value = state.formTarget,
                onValueChange = { raw -> onIntent(PlanContract.Intent.FormTargetChange(raw)) },
                label = { Text("Первичный балл") },
                singleLine = true,
                isError = state.formTarget.isNotEmpty() && state.target == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                suffix = {
                    if (state.max != null) {
                        Text("из ${state.max}", color = PriveraTheme.colors.muted)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            val target = state.target
            // A mark appears only when both a parsed target and a format exist; otherwise the
            // generic hint is shown.
            val mark = if (target != null) state.format?.mark(target) else null
            val hint = if (mark != null) {
                "Это отметка «$mark»."
            } else {
                // The note gets a leading space so it reads as a second sentence; it is empty when
                // format or its missing text is null.
                val missing = state.format?.missing?.let { " $it" }.orEmpty()
                "Баллы варианта в приложении: прогноз считается в них же.$missing"
            }
            Text(
                hint,
                color = PriveraTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Button(
            onClick = { onIntent(PlanContract.Intent.Save) },
            enabled = state.canSave,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) {
            // Without a daily plan this is a first save; with one, it replaces the existing plan.
            androidx.compose.material3.Text(
                if (state.daily == null) "Хранить на устройстве" else "Обновить план",
            )
        }
        // Cancel exists only while editing a saved plan, since without one there is nothing to
        // return to.
        if (state.daily != null) {
            TextButton(
                onClick = { onIntent(PlanContract.Intent.CancelEdit) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { androidx.compose.material3.Text("Отмена") }
        }
    }
}
