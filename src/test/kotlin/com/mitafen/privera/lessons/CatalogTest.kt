/*
 * Checks the home catalogue, a subject's page, grade and section lists, review counts and the exam
 * forecast by dispatching intents to the stores and comparing the results with `CatalogDao` and
 * `QuizDao` reads. `subject` opens the physics page freshly in each test, so every check sees the
 * current database. Quiz answers written here land in the shared database; the review test
 * backdates them with a shifted clock so they count as due, while the forecast test records them
 * at the current time.
 */
package com.mitafen.privera.lessons

import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.exam.ScoreForecasts
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.feature.catalog.presentation.CatalogContract
import com.mitafen.privera.feature.catalog.presentation.CatalogStore
import com.mitafen.privera.feature.catalog.presentation.SubjectContract
import com.mitafen.privera.feature.catalog.presentation.SubjectStore
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.parametersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CatalogTest {
    private val koin = LearningApp.koin

    /**
     * Opens a new `SubjectStore` with no saved slot and waits until the state belongs to `slug`,
     * has finished loading and has a title, since the title can arrive after the loading flag
     * clears.
     */
    private suspend fun subject(slug: String) = koin.get<SubjectStore> { parametersOf(SavedSlot.None) }
        .after(SubjectContract.Intent.Load(slug)) { it.subject == slug && !it.loading && it.subjectTitle.isNotEmpty() }

    @Test
    fun homeListsTheSixSubjects() = runBlocking {
        // Waits only for a non-empty subject list; the set comparison ignores the order of the
        // subjects.
        val home = koin.get<CatalogStore>().after(CatalogContract.Intent.Load) { it.subjects.isNotEmpty() }
        assertEquals(
            setOf("math", "russian", "physics", "chemistry", "informatics", "biology"),
            home.subjects.map { it.slug }.toSet(),
        )
    }

    @Test
    fun subjectHasGradesSectionsAndExamTasks() = runBlocking {
        val physics = subject("physics")
        assertEquals("Физика", physics.subjectTitle)
        assertTrue(physics.grades.isNotEmpty() && physics.sections.isNotEmpty())
        assertTrue(physics.examTasks.isNotEmpty())
        // The selected exam is one of the subject's exams or "ВПР".
        assertTrue(physics.selectedExam in physics.exams + "ВПР")
    }

    @Test
    fun gradeAndSectionListTheirLessons() = runBlocking {
        val physics = subject("physics")
        val grade = physics.grades.first()
        val byGrade = koin.get<CatalogStore>()
            .after(CatalogContract.Intent.LoadArticles("physics", grade, "")) { it.articles.isNotEmpty() && it.grades.isNotEmpty() }
        // The store must return exactly what the DAO returns, order included.
        assertEquals(koin.get<CatalogDao>().articlesByGrade("physics", grade), byGrade.articles)
        // The neighbour-grade buttons come from these.
        assertEquals(physics.grades, byGrade.grades)
        // Picks the first physics section that has any articles, since some sections may have
        // none.
        val section = physics.sections.first { koin.get<CatalogDao>().articlesBySection("physics", it.slug).isNotEmpty() }
        val bySection = koin.get<CatalogStore>()
            .after(CatalogContract.Intent.LoadArticles("physics", 0, section.slug)) { it.articles.isNotEmpty() }
        assertEquals(koin.get<CatalogDao>().articlesBySection("physics", section.slug), bySection.articles)
        assertEquals("Физика", bySection.subjectTitle)
    }

    @Test
    fun reviewCountsGoPerSubject() = runBlocking {
        // Right answers given ten days ago are due for review today.
        val past = QuizDao(koin.get(), clock = { System.currentTimeMillis() - 10 * 86_400_000L })
        val catalog = koin.get<CatalogDao>()
        suspend fun answerRight(subject: String, count: Int) {
            // Uses the first article of the subject's lowest listed grade that has at least
            // `count` questions, and answers that many correctly.
            val article = catalog.articlesByGrade(subject, catalog.gradesOfSubject(subject).first())
                .first { past.byArticle(it.id).size >= count }
            past.byArticle(article.id).take(count).forEach { past.record(article.id, it.question.key, true) }
        }
        answerRight("chemistry", 2)
        answerRight("biology", 1)
        val home = koin.get<CatalogStore>().after(CatalogContract.Intent.Load) { it.reviewBySubject.isNotEmpty() }
        // Each right answer adds one review to its subject: chemistry 2, biology 1, and the total
        // is their sum, 3.
        assertEquals(mapOf("chemistry" to 2, "biology" to 1), home.reviewBySubject)
        assertEquals(3, home.reviewCount)
    }

    @Test
    fun forecastFollowsExamProgress() = runBlocking {
        val before = subject("physics")
        // Takes the first exam task whose exam has a known format; others cannot be forecast.
        val task = before.examTasks.first { ExamFormats.of("physics", it.label.exam) != null }
        val format = ExamFormats.of("physics", task.label.exam)!!
        // Before any answer for that exam there is no forecast.
        assertNull(ScoreForecasts.of(format, before.examTasks.filter { it.label.exam == task.label.exam }))

        val quiz = koin.get<QuizDao>()
        // Answers every question of that one task correctly, at the current time.
        quiz.byExam("physics", task.label.raw).forEach { quiz.record(it.articleId, it.question.key, true) }
        val after = subject("physics").examTasks.filter { it.label.exam == task.label.exam }
        val forecast = assertNotNull(ScoreForecasts.of(format, after))
        // With one task fully right, the forecast is exactly that task's points and every other
        // task of the format is untouched.
        assertEquals(format.tasks.first { it.number == task.label.number }.points, forecast.score)
        assertEquals(format.tasks.size - 1, forecast.untouched.size)
    }
}
