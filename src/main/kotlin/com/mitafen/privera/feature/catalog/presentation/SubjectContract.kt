package com.mitafen.privera.feature.catalog.presentation

import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.ExamTask
import com.mitafen.privera.core.model.QuestionGroup
import com.mitafen.privera.core.model.Section
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.core.quiz.ReviewOutlook

/** MVI-контракт SubjectScreen — каталог предмета и общие счётчики работы. */
object SubjectContract {

    /**
     * Состояние экрана предмета: каталог (секции и задачи экзаменов), выбранный режим просмотра
     * и счётчики работы (ошибки/повтор).
     */
    data class State(
        val subject: String = "",
        val subjectTitle: String = "",
        val grades: List<Int> = emptyList(),
        val sections: List<Section> = emptyList(),
        val examTasks: List<ExamTask> = emptyList(),
        /** Выбранный экзамен. */
        val selectedExam: String = "",
        /** Выбранный год ВПР. */
        val lastVpr: String = "",
        val mode: CatalogBrowseMode = CatalogBrowseMode.BY_GRADE,
        val mistakes: List<QuestionGroup> = emptyList(),
        /** Вопросы «на повторение». */
        val review: List<QuestionGroup> = emptyList(),
        val reviewOutlook: ReviewOutlook = ReviewOutlook(0, 0, 0),
        /** Дневные планы по ключу. */
        val plans: Map<String, DailyPlan> = emptyMap(),
        val loading: Boolean = false,
    ) {
        /** Экзамены айтема без повторов, в порядке их появления в задачах. */
        val exams: List<String> get() = examTasks.map { it.label.exam }.distinct()

        /** Группы-chips экзаменов (через [ExamLabel.group]) в порядке первого появления экзамена. */
        val examChips: List<String> get() = exams.map(ExamLabel::group).distinct()

        /** Экзамены, относящиеся к группе «ВПР». */
        val vprExams: List<String> get() = exams.filter { ExamLabel.group(it) == "ВПР" }

        /** Группа chip-а, под которую подобран [selectedExam]. */
        val selectedChip: String get() = ExamLabel.group(selectedExam)

        /** Задачи выбранного экзамена; секции в [sections] — все, а задачи фильтруются по [selectedExam]. */
        val tasksOfSelectedExam: List<ExamTask> get() = examTasks.filter { it.label.exam == selectedExam }

        /** Число вопросов с ошибкой. */
        val mistakeCount: Int get() = mistakes.sumOf { it.count }

        /** Число вопросов на повторение. */
        val reviewCount: Int get() = review.sumOf { it.count }

        /** Блок «На повторение» показываем, когда есть что повторять или выбран этот режим. */
        val showsReview: Boolean get() = review.isNotEmpty() || mode == CatalogBrowseMode.BY_REVIEW
        /**
         * The mistakes block stays visible in BY_MISTAKES mode even when the list is empty, so the
         * chosen mode never leaves the screen without its block; otherwise it shows only when at
         * least one mistake group exists.
         */
        val showsMistakes: Boolean get() = mistakes.isNotEmpty() || mode == CatalogBrowseMode.BY_MISTAKES
    }

    /**
     * Screen actions the screen handles.
     */
    sealed interface Intent {
        /**
         * The subject key to load; State starts with an empty subject until this arrives.
         */
        data class Load(val subject: String) : Intent

        /**
         * Changing the mode also changes showsReview and showsMistakes, since both are true for
         * their own mode regardless of list contents.
         */
        data class SetMode(val mode: CatalogBrowseMode) : Intent

        /** Выбор экзамена. */
        data class SelectExam(val exam: String) : Intent
    }

    /**
     * Reported separately from State, so a failure is not kept in the screen's state.
     */
    sealed interface SideEffect {
        /** Сбой с текстом сообщения. */
        data class Failed(val message: String) : SideEffect
    }
}
