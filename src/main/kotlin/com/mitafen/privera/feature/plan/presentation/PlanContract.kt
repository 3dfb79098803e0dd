package com.mitafen.privera.feature.plan.presentation

import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.plan.DailyPlan
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Контракт экрана «План подготовки».
 */
object PlanContract {
    /**
     * Form fields hold raw input; target and dateValid are computed from them on each read, never
     * stored.
     */
    data class State(
        val subject: String = "",
        val exam: String = "",
        val subjectTitle: String = "",
        val format: ExamFormat? = null,
        val loading: Boolean = true,
        val daily: DailyPlan? = null,
        /** Открыта ли форма создания/изменения плана. */
        val editing: Boolean = false,
        val formDate: LocalDate? = null,
        val formTarget: String = "",
        val confirmDelete: Boolean = false,
        /** Сегодняшняя дата — для валидации даты. */
        val today: LocalDate? = null,
    ) {
        /**
         * Until the exam format loads, max is 0, so 1..0 is empty and target stays null, blocking
         * save.
         */
        val max: Int get() = format?.max ?: 0
        /**
         * Text is trimmed before parsing: with max 100, " 85 " gives 85, while "0", "101" or "8.5"
         * give null.
         */
        val target: Int? get() = formTarget.trim().toIntOrNull()?.takeIf { it in 1..max }
        /** Дата обязательна: только из будущего (сегодня отклоняется) и не дальше двух лет вперёд. */
        val dateValid: Boolean
            get() = formDate != null && today != null && formDate > today &&
                formDate <= today.plus(DatePeriod(years = 2))
        /** Сейчас можно создать/сохранить план: валидные цель и дата. */
        val canSave: Boolean get() = target != null && dateValid
    }
    sealed interface Intent {
        data object Load : Intent
        data object Edit : Intent
        data object CancelEdit : Intent
        data class SetDate(val date: LocalDate) : Intent
        data class SetTarget(val text: String) : Intent
        data object Save : Intent
        data object AskDelete : Intent
        data object CancelDelete : Intent
        data object Delete : Intent
    }
}
