package com.mitafen.privera.feature.catalog.presentation

import com.mitafen.privera.core.model.ArticleBrief
import com.mitafen.privera.core.model.QuizSummary
import com.mitafen.privera.core.model.RecentArticle
import com.mitafen.privera.core.model.Section
import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.core.plan.DailyPlan

/**
 * Каталог: предмети та список статей.
 */
object CatalogContract {

    /**
     * reviewCount counts only slugs present in subjects. Debt under any other slug is ignored.
     * Example: subjects a and b with reviewBySubject {a: 3, c: 5} gives 3. Empty subjects gives 0.
     */
    data class State(
        val subjects: List<Subject> = emptyList(),
        val articles: List<ArticleBrief> = emptyList(),
        /** slug статті → короткий підсумок квізу (бейджі на списках уроків). */
        val summaries: Map<String, QuizSummary> = emptyMap(),
        /** Теми обраного предмета. */
        val sections: List<Section> = emptyList(),
        val subjectTitle: String = "",
        /** Класи доступних уроків обраного предмета (перемикач класу). */
        val grades: List<Int> = emptyList(),
        /** SRS-борг: subjectSlug → кількість прострочених карток. */
        val reviewBySubject: Map<String, Int> = emptyMap(),
        /** Остання прочитана стаття. */
        val lastRead: RecentArticle? = null,
        /** Лейбл місця останнього читання. */
        val lastReadPlace: String = "",
        /** Класи уроків по кожному предмету. */
        val gradesBySubject: Map<String, List<Int>> = emptyMap(),
        /** Готові плани підготовки. */
        val plans: List<DailyPlan> = emptyList(),
        val loading: Boolean = false,
    ) {
        /** Усього карток до повторення (бейдж на перемикачі режимів). */
        val reviewCount: Int get() = subjects.sumOf { reviewBySubject[it.slug] ?: 0 }
    }

    /**
     * Sealed, so an exhaustive when over intents must handle every new case.
     */
    sealed interface Intent {
        data object Load : Intent
        data class LoadArticles(val subject: String, val grade: Int, val section: String) : Intent
    }

    sealed interface SideEffect {
        /**
         * Failures go out as one-off effects, not state, so the message is never kept in State.
         */
        data class Failed(val message: String) : SideEffect
    }
}
