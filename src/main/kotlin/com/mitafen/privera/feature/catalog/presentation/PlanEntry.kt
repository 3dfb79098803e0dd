package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.EntryCard
import com.mitafen.privera.designsystem.components.GlyphBadge

/**
 * Точка входа в план подготовки — карточка на странице предмета.
 *
 * Без составленного плана карточка приглашает его составить. При уже
 * составленном плане она показывает обратный отсчёт и прогресс.
 *
 * Если для предмета и экзамена нет известного формата — запись скрыта целиком.
 */
@Composable
fun PlanEntry(
    subject: String,
    exam: String,
    daily: DailyPlan?,
    onOpen: () -> Unit,
) {
    // Checked before colors or daily are read, so a subject and exam with no known format show
    // nothing, even when a plan already exists.
    if (ExamFormats.of(subject, exam) == null) return

    // Акцент карточки и плашка — в тоне предмета.
    val colors: SubjectColors = PriveraTheme.colors.subject(subject)

    // A null daily means no plan yet; this branch never reads daysLeft, progress or finished.
    if (daily == null) {
        // План ещё не составлен: приглашение создать его.
        EntryCard(
            title = "План подготовки",
            primary = "Составить план",
            onClick = onOpen,
            secondary = "Дата экзамена и цель — задание на каждый день",
            accent = colors.content,
            badge = { GlyphBadge("+", colors, size = 52.dp) },
        )
        // Without this return, the countdown card would also be emitted below the invitation.
        return
    }

    // План есть: обратный отсчёт и прогресс.
    EntryCard(
        title = "План подготовки",
        primary = PlanText.countdown(daily.daysLeft),
        onClick = onOpen,
        secondary = PlanText.progress(daily),
        accent = colors.content,
        badge = { GlyphBadge(daysGlyph(daily.daysLeft), colors, size = 52.dp, done = daily.finished) },
    )
}

/**
 * Число дней до экзамена на плашке плана, ограниченное диапазоном 0..999.
 */
internal fun daysGlyph(daysLeft: Int): String =
    daysLeft.coerceIn(0, 999).toString()
