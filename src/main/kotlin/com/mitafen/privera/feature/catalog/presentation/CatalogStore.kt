/*
 * Loads catalog data for a screen: dispatch routes each intent to one of two loaders, each
 * launched in the store's scope, and each loader writes its results into State through update.
 * Subjects or articles are the required data, and an error there goes to fail, which clears
 * loading and emits a Failed side effect. The extra queries that follow are wrapped in
 * runCatching, so their errors leave the earlier state unchanged.
 */
package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.runtime.internal.StabilityInferred
import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.LibraryDao
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.plan.ExamPlanner
import com.mitafen.privera.feature.catalog.presentation.CatalogContract.Intent
import com.mitafen.privera.feature.catalog.presentation.CatalogContract.SideEffect
import com.mitafen.privera.feature.catalog.presentation.CatalogContract.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Каталог: предметы -> классы -> разделы -> статьи; для предметов подгружаются
 * классы и число вопросов на повторение. ExamPlanner подключается опционально,
 * и ошибки необязательных запросов не роняют экран.
 */
@StabilityInferred(parameters = 0)
class CatalogStore(
    private val catalogDao: CatalogDao,
    private val quizDao: QuizDao,
    private val libraryDao: LibraryDao,
    private val planner: ExamPlanner? = null,
) : Store<State, Intent, SideEffect>(State()) {

    override fun dispatch(intent: Intent) {
        when (intent) {
            Intent.Load -> loadSubjects()
            is Intent.LoadArticles -> loadArticles(intent.subject, intent.grade, intent.section)
        }
    }

    private fun loadSubjects(): Job = scope.launch {
        update { it.copy(loading = true) }
        try {
            val subjects = catalogDao.subjects()
            // loading is cleared as soon as subjects arrive, so the optional queries below fill
            // in without holding the spinner.
            update { it.copy(subjects = subjects, loading = false) }
            // On error the counts fall back to an empty map, so the screen shows no review counts
            // instead of failing.
            val counts = runCatching { quizDao.reviewCountsBySubject() }.getOrDefault(emptyMap())
            update { it.copy(reviewBySubject = counts) }
            // Plans are requested only when a planner was supplied, and a failure keeps the
            // previous plans value.
            planner?.let { plannerNow ->
                runCatching { plannerNow.all() }
                    .onSuccess { plans -> update { it.copy(plans = plans) } }
            }
            runCatching {
                val last = libraryDao.lastRead()
                // The place joins whichever titles were found with " · ". If the section is not
                // found, only the subject title remains. With no last read the place is null, and
                // it is stored as an empty string.
                val place = last?.let {
                    val subjectTitle = subjects.find { s -> s.slug == it.subjectSlug }?.title
                    val sectionTitle = catalogDao.sections(it.subjectSlug)
                        .find { s -> s.slug == it.sectionSlug }?.title
                    listOfNotNull(subjectTitle, sectionTitle).joinToString(" · ")
                }
                update { it.copy(lastRead = last, lastReadPlace = place.orEmpty()) }
            }
            runCatching {
                // Runs one gradesOfSubject query per subject, in sequence. Any single failure
                // discards the whole map, and gradesBySubject is left unchanged.
                val gradesBySubject = subjects.associate { s ->
                    s.slug to catalogDao.gradesOfSubject(s.slug)
                }
                update { it.copy(gradesBySubject = gradesBySubject) }
            }
        } catch (e: Throwable) {
            fail(e)
        }
    }

    private fun loadArticles(subject: String, grade: Int, section: String): Job = scope.launch {
        update { it.copy(loading = true) }
        try {
            // A non-empty section takes precedence, and the grade is then ignored for the article
            // query.
            val articles = if (section.isNotEmpty()) {
                catalogDao.articlesBySection(subject, section)
            } else {
                catalogDao.articlesByGrade(subject, grade)
            }
            val sections = catalogDao.sections(subject)
            // The title is empty when the slug is not among the subjects.
            val subjectTitle = catalogDao.subjects().find { it.slug == subject }?.title.orEmpty()
            val summaries = runCatching {
                quizDao.summaries(articles.map { it.id })
            }.getOrDefault(emptyMap())
            update {
                it.copy(
                    articles = articles,
                    summaries = summaries,
                    sections = sections,
                    subjectTitle = subjectTitle,
                    loading = false,
                )
            }
            // Grades are fetched only for a positive grade, so a call with grade 0 leaves grades
            // as they were.
            if (grade > 0) {
                runCatching { catalogDao.gradesOfSubject(subject) }
                    .onSuccess { grades -> update { s -> s.copy(grades = grades) } }
            }
        } catch (e: Throwable) {
            fail(e)
        }
    }

    private fun fail(error: Throwable) {
        update { it.copy(loading = false) }
        // Falls back to a fixed message when the throwable carries none.
        emit(SideEffect.Failed(error.message ?: "Не удалось прочитать каталог"))
    }
}
