/*
 * Defines the search screen's state and intents. The state keeps every hit and applies the subject
 * filter only when visibleHits is read.
 */
package com.mitafen.privera.feature.search.presentation

import com.mitafen.privera.core.model.RecentArticle
import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.core.search.SearchHit

object SearchContract {
    /**
     * With subject "bio", visibleHits returns only hits whose subjectSlug equals "bio"; the stored
     * hits are left unchanged.
     */
    data class State(
        val query: String = "",
        val hits: List<SearchHit> = emptyList(),
        val searching: Boolean = false,
        val subjects: List<Subject> = emptyList(),
        /** Slug выбранного предмета ("" = вся база). */
        val subject: String = "",
        val recent: List<RecentArticle> = emptyList(),
    ) {
        /** Хиты с учётом фильтра предмета. */
        val visibleHits: List<SearchHit>
            get() = if (subject.isEmpty()) hits else hits.filter { it.subjectSlug == subject }
    }

    sealed interface Intent {
        data object Load : Intent
        data class Query(val text: String) : Intent
        /** Выбор предмета фильтра ("" = все). */
        data class Filter(val subject: String) : Intent
    }

    /**
     * Declares no members, so the search screen defines no concrete side effects here.
     */
    interface SideEffect
}
