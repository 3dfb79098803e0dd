/*
 * Runs the plan screen for one subject and exam pair. Dispatch turns each intent into a state
 * update, and load fetches the subject title and daily plan on the store's scope. Save and delete
 * change storage, call resync, and then refresh state.
 */
package com.mitafen.privera.feature.plan.presentation

import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.plan.ExamPlan
import com.mitafen.privera.core.plan.ExamPlanner
import com.mitafen.privera.core.plan.PlanStorage
import com.mitafen.privera.feature.plan.presentation.PlanContract.Intent
import com.mitafen.privera.feature.plan.presentation.PlanContract.State
import kotlinx.coroutines.launch

/** Подготовка к экзамену: загрузка, редактирование и удаление плана по предмету и экзамену. */
class PlanStore(
    private val subject: String,
    private val exam: String,
    private val planner: ExamPlanner,
    private val storage: PlanStorage,
    private val catalogDao: CatalogDao,
    private val resync: () -> Unit = {},
) : Store<State, Intent, Unit>(State(
    subject = subject,
    exam = exam,
    format = ExamFormats.of(subject, exam),
    today = planner.today(),
)) {
    override fun dispatch(intent: Intent) {
        when (intent) {
            Intent.Load -> load()
            // Fills the form from the loaded plan. When no plan is loaded, the form keeps its
            // current values.
            Intent.Edit -> update {
                val plan = it.daily?.plan
                it.copy(
                    editing = true,
                    formDate = plan?.examDate ?: it.formDate,
                    formTarget = plan?.target?.toString() ?: it.formTarget,
                    confirmDelete = false,
                )
            }
            // Edit mode only closes when a plan is loaded. With daily null, editing stays true.
            Intent.CancelEdit -> update {
                it.copy(editing = it.daily == null)
            }
            is Intent.SetDate -> update {
                it.copy(formDate = intent.date)
            }
            is Intent.SetTarget -> update {
                // Keeps at most three digits, so "1a25x0" becomes "125".
                it.copy(formTarget = intent.text.filter(Char::isDigit).take(3))
            }
            Intent.Save -> save()
            Intent.AskDelete -> update { it.copy(confirmDelete = true) }
            Intent.CancelDelete -> update { it.copy(confirmDelete = false) }
            // Resets the form and reopens it, the same state load gives when no plan exists.
            Intent.Delete -> {
                storage.remove(subject, exam)
                resync()
                update {
                    it.copy(daily = null, editing = true, formDate = null, formTarget = "", confirmDelete = false)
                }
            }
        }
    }

    private fun load() = scope.launch {
        // A failing catalog query gives null, so the slug is shown as the title.
        val subjectTitle = runCatching { catalogDao.subjects().find { it.slug == subject }?.title }
            .getOrNull()
        // Ошибка загрузки плана даёт daily = null.
        val daily = runCatching { planner.daily(subject, exam) }.getOrNull()
        // Edit mode is forced when no plan comes back. Otherwise it is left unchanged, so a reload
        // during editing keeps the form open.
        update {
            it.copy(
                subjectTitle = subjectTitle ?: subject,
                loading = false,
                daily = daily,
                editing = daily == null || it.editing,
                today = planner.today(),
            )
        }
    }

    private fun save() {
        val s = state.value
        // Returns without saving when the target is null or the form date is missing or fails
        // dateValid.
        val target = s.target ?: return
        val date = s.formDate?.takeIf { s.dateValid } ?: return
        val old = storage.of(subject, exam)
        val plan = (old ?: ExamPlan(subject, exam, date.toString(), target))
            .copy(date = date.toString(), target = target)
            .let {
                // Прежний выбор сохраняется, только если цель не изменилась.
                if (it.picks.isNotEmpty() && old?.target == target) it else it.copy(day = "")
            }
        storage.save(plan)
        resync()
        update { it.copy(editing = false) }
        // Editing is cleared before the reload, so it stays false unless the reload returns no
        // plan.
        load()
    }
}
