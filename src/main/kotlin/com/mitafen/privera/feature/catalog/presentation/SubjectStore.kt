package com.mitafen.privera.feature.catalog.presentation

import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.plan.ExamPlanner
import com.mitafen.privera.core.quiz.ReviewOutlook
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * MVI-сторе одного предмета: владеет состоянием, читает каталог и
 * счётчики квиза, а выбор таба и экзамена сохраняет в [SavedSlot] и
 * восстанавливает из него при первой загрузке.
 */
public class SubjectStore(
    private val catalogDao: CatalogDao,
    private val quizDao: QuizDao,
    private val saved: SavedSlot = SavedSlot.None,
    private val planner: ExamPlanner? = null,
) : Store<SubjectContract.State, SubjectContract.Intent, SubjectContract.SideEffect>(
    initialState = SubjectContract.State(),
) {

    private var persisting = false

    public override fun dispatch(intent: SubjectContract.Intent) {
        when (intent) {
            is SubjectContract.Intent.Load -> load(intent.subject)

            is SubjectContract.Intent.SetMode -> update { it.copy(mode = intent.mode) }

            is SubjectContract.Intent.SelectExam -> update {
                // Choosing the "ВПР" group goes to the last sub-exam if it still exists, then to
                // the only sub-exam, and otherwise stays on the group.
                withExam(it, resolved(it, intent.exam))
            }
        }
    }

    // ВПР выбирается подзачётом или целой группой «ВПР».
    private fun resolved(state: SubjectContract.State, exam: String): String =
        if (exam != "ВПР") exam
        else state.lastVpr.takeIf { it in state.vprExams }
            ?: state.vprExams.singleOrNull()
            ?: "ВПР"

    private fun withExam(state: SubjectContract.State, exam: String) = state.copy(
        selectedExam = exam,
        // подзачёт ВПР запоминаем, чтобы вернуться к нему при выборе группы
        lastVpr = if (ExamLabel.group(exam) == "ВПР" && exam != "ВПР") {
            exam
        } else {
            state.lastVpr
        },
    )

    private fun load(subject: String): Job = scope.launch {
        // Снимок читается только при первой загрузке: восстанавливает таб,
        // экзамен и последний подзачёт ВПР.
        val restoredSnapshot = if (state.value.subject.isEmpty()) restored(subject) else null
        update {
            it.copy(
                subject = subject,
                selectedExam = restoredSnapshot?.exam ?: it.selectedExam,
                lastVpr = restoredSnapshot?.lastVpr ?: it.lastVpr,
                mode = restoredSnapshot?.mode ?: it.mode,
                loading = true,
            )
        }
        // A repeated Load must not start a second collector that writes the same snapshot again.
        if (!persisting) {
            persisting = true
            // сохраняем выбор при каждом его изменении; дедуп отсекает повторы.
            scope.launch {
                // The subject is stored too, so restore can reject a snapshot saved for another
                // subject.
                state.map { Snapshot(it.subject, it.mode, it.selectedExam, it.lastVpr) }
                    .distinctUntilChanged()
                    .collect { saved.write(json.encodeToString(it)) }
            }
        }
        // Only a failed catalog read reaches fail.
        runCatching {
            // If the slug is not in the catalog, the slug itself becomes the title.
            val title = catalogDao.subjects().firstOrNull { it.slug == subject }?.title ?: subject
            val grades = catalogDao.gradesOfSubject(subject)
            val sections = catalogDao.sections(subject)
            Triple(title, grades, sections)
        }.onSuccess { (title, grades, sections) ->
            // каждый срез счётчиков ловится отдельно: упавшее чтение даёт
            // пустое значение и не гасит весь экран.
            val examTasks = runCatching { quizDao.examTasks(subject) }.getOrDefault(emptyList())
            val mistakes = runCatching { quizDao.mistakeGroups(subject) }.getOrDefault(emptyList())
            val review = runCatching { quizDao.reviewGroups(subject) }.getOrDefault(emptyList())
            val outlook = runCatching { quizDao.reviewOutlook(subject) }
                .getOrDefault(ReviewOutlook(0, 0, 0))
            // A missing or failing planner gives an empty map.
            val plans = planner?.let { p -> runCatching { p.ofSubject(subject) }.getOrNull() }
                ?: emptyMap()
            val exams = examTasks.map { it.label.exam }.distinct()
            // This reads the selection restored by the update above.
            val selectedExam = selectExam(subject, exams)
            update {
                withExam(it, selectedExam).copy(
                    subjectTitle = title,
                    grades = grades,
                    sections = sections,
                    examTasks = examTasks,
                    // сохранённый снимок мог дать BY_EXAM для предмета без
                    // экзаменационных заданий: тогда ведём на вкладку по классам,
                    // иначе экран откроется пустым.
                    mode = if (it.mode == CatalogBrowseMode.BY_EXAM && examTasks.isEmpty()) {
                        CatalogBrowseMode.BY_GRADE
                    } else {
                        it.mode
                    },
                    mistakes = mistakes,
                    review = review,
                    reviewOutlook = outlook,
                    plans = plans,
                    loading = false,
                )
            }
        }.onFailure(::fail)
    }

    // Авто-выбор экзамена: текущий выбор остаётся, если он ещё есть; иначе —
    // последний экзамен с ответами; иначе — первый, причём несколько
    // подзачётов ВПР сворачиваются в группу «ВПР».
    private suspend fun selectExam(subject: String, exams: List<String>): String {
        val vpr = exams.filter { ExamLabel.group(it) == "ВПР" }
        val current = state.value.selectedExam
        // The current choice survives a reload if it is still listed, or if it is the "ВПР" group
        // and at least one ВПР sub-exam remains.
        if (current in exams || (current == "ВПР" && vpr.isNotEmpty())) return current
        runCatching { quizDao.lastAnsweredExam(subject) }.getOrNull()
            ?.takeIf { it in exams }
            ?.let { return it }
        // With no exam tasks the selection becomes "", which means no exam is selected.
        val first = exams.firstOrNull() ?: return ""
        // A single ВПР sub-exam is selected directly; only two or more collapse into the "ВПР"
        // group.
        return if (first in vpr && vpr.size > 1) "ВПР" else first
    }

    private fun restored(subject: String): Snapshot? {
        val raw = saved.read() ?: return null
        // A malformed or foreign snapshot is ignored, and the store starts from defaults.
        return runCatching { json.decodeFromString<Snapshot>(raw) }.getOrNull()
            ?.takeIf { it.subject == subject }
    }

    private fun fail(error: Throwable) {
        // Earlier data stays in place; only the loading flag is cleared.
        update { it.copy(loading = false) }
        emit(
            SubjectContract.SideEffect.Failed(
                error.message ?: "Не удалось прочитать каталог",
            ),
        )
    }

    /** То, что переживает смерть процесса в сохранённом снимке предмета. */
    @Serializable
    internal data class Snapshot(
        val subject: String,
        val mode: CatalogBrowseMode,
        val exam: String,
        val lastVpr: String = "",
    )

    private companion object {
        /**
         * With ignoreUnknownKeys and the lastVpr default, snapshots with extra fields or without
         * lastVpr still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
