/*
 * Loads one subject and exam's history into store state: the Load intent launches a coroutine that
 * reads the subject title, history records and plan target, then writes them together in one
 * update that sets loading to false.
 */
package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.VariantHistoryDao
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.plan.PlanStorage
import com.mitafen.privera.feature.variant.presentation.VariantHistoryContract.Intent
import com.mitafen.privera.feature.variant.presentation.VariantHistoryContract.State
import kotlinx.coroutines.launch

class VariantHistoryStore(
    private val subject: String,
    private val exam: String,
    private val history: VariantHistoryDao,
    private val catalogDao: CatalogDao,
    private val plans: PlanStorage,
) : Store<State, Intent, Unit>(
    State(subject = subject, exam = exam, format = ExamFormats.of(subject, exam)),
) {
    override fun dispatch(intent: Intent) {
        when (intent) {
            Intent.Load -> load()
        }
    }

    private fun load() = scope.launch {
        // A failed catalog read or no matching slug gives null, so the title falls back to the
        // subject string.
        val title =
            runCatching { catalogDao.subjects().firstOrNull { it.slug == subject }?.title }
                .getOrNull()
        // A failed history read becomes an empty list.
        val records = runCatching { history.of(subject, exam) }.getOrDefault(emptyList())
        update {
            it.copy(
                subjectTitle = title ?: subject,
                loading = false,
                records = records,
                target = plans.of(subject, exam)?.target,
            )
        }
    }
}
