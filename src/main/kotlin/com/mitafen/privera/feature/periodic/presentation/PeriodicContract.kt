package com.mitafen.privera.feature.periodic.presentation

import com.mitafen.privera.core.chem.ElementCard
import com.mitafen.privera.core.chem.PeriodicCard
import com.mitafen.privera.core.model.ExamTask
import com.mitafen.privera.feature.periodic.ExamTopicRow
import com.mitafen.privera.feature.periodic.examRows

/** Таблиця Менделєєва: стан, інтенти і ефекти. */
object PeriodicContract {

    /**
     * card and exam are body properties, so each instance computes them from selected and
     * examTasks, and they stay out of equals and the copy parameters. Every copy() recomputes
     * them, so they never lag behind their sources.
     */
    data class State(
        val selected: Int? = null,
        val form: TableForm = TableForm.SHORT,
        val highlight: Highlight = Highlight.NORMAL,
        /** null — завдання ще не завантажені. */
        val examTasks: List<ExamTask>? = null,
    ) {
        /** Картка елемента; null, якщо ще не обрано жоден. */
        val card: ElementCard? = selected?.let(PeriodicCard::of)

        /** Підтеми і завдання, зібрані з [examTasks]. */
        val exam: List<ExamTopicRow> = examRows(examTasks)
    }

    /**
     * Each intent carries only the value it changes; Load carries none.
     */
    sealed interface Intent {
        /** Підвантажити навчальні завдання. */
        data object Load : Intent
        /** Обрано елемент №[number] — показуємо його картку. */
        data class Select(val number: Int) : Intent
        /** Перемкнути форму таблиці. */
        data class SetForm(val form: TableForm) : Intent
        /** Зміна режиму підсвітки. */
        data class SetHighlight(val highlight: Highlight) : Intent
    }

    /** Ефектів поки немає. */
    interface SideEffect
}
