/*
 * Runs whole learning jobs end to end through stores taken from LearningApp's Koin graph. The jobs
 * are an article quiz, the review queue after days pass, the mistakes list, exam-task practice,
 * the word-card decks, exam variants with their history, and a study plan. Helpers send the
 * intents a screen would send and wait on state with await. answerArticle and records poll the
 * DAOs until background writes arrive. Each test opens its own LearningApp inside use, and the
 * review test moves daysAhead instead of sleeping.
 */
package com.mitafen.privera.learning

import com.mitafen.privera.core.cards.ChoiceCard
import com.mitafen.privera.core.cards.StressCard
import com.mitafen.privera.core.cards.WordCard
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.db.VariantHistoryDao
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.model.QuizItem
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.plan.PlanStorage
import com.mitafen.privera.feature.cards.presentation.CardsContract
import com.mitafen.privera.feature.cards.presentation.CardsStore
import com.mitafen.privera.feature.plan.presentation.PlanContract
import com.mitafen.privera.feature.plan.presentation.PlanStore
import com.mitafen.privera.feature.quiz.presentation.QuizContract.Intent
import com.mitafen.privera.feature.quiz.presentation.QuizContract.Phase
import com.mitafen.privera.feature.quiz.presentation.QuizStore
import com.mitafen.privera.feature.variant.presentation.VariantContract
import com.mitafen.privera.feature.variant.presentation.VariantHistoryContract
import com.mitafen.privera.feature.variant.presentation.VariantHistoryStore
import com.mitafen.privera.feature.variant.presentation.VariantStore
import com.mitafen.privera.navigation.QuizRoute
import com.mitafen.privera.core.exam.VariantRecord
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LearningJobsTest {

    /**
     * The route's source and SavedSlot.None become the store's parameters; Load is sent at once,
     * so callers only wait for phases.
     */
    private fun LearningApp.quiz(route: QuizRoute): QuizStore =
        store<QuizStore>(route.source(), SavedSlot.None).also { it.dispatch(Intent.Load) }

    /** Answers the item on screen, right or wrong, in the gesture its kind takes. */
    private fun QuizStore.answer(item: QuizItem, right: Boolean) {
        val q = item.question
        when (q.kind) {
            // The wrong choice is the next option number, wrapping around: with 4 options, answer
            // 2 gives 3 and answer 4 gives 4 % 4 + 1 = 1.
            QuestionKind.SINGLE -> dispatch(Intent.Choose(if (right) q.answers[0].toInt() else q.answers[0].toInt() % q.options.size + 1))
            // Reveal is sent before Grade; a right answer is graded maxPoints and a wrong one 0.
            QuestionKind.SOLUTION -> { dispatch(Intent.Reveal); dispatch(Intent.Grade(if (right) q.maxPoints else 0)) }
            else -> dispatch(Intent.Submit(if (right) q.answers[0] else "0x"))
        }
    }

    /** Runs a round to its results, the first item answered wrong; returns that item. */
    private fun QuizStore.runWithOneMistake(): QuizItem {
        // The items come from the first Asking state; each loop pass waits for its own index so no
        // answer reaches the previous item.
        val items = await { it.phase == Phase.Asking }.items
        items.forEachIndexed { i, item ->
            await { it.phase == Phase.Asking && it.index == i }
            if (item.question.kind != QuestionKind.SINGLE && item.question.kind != QuestionKind.SOLUTION) {
                // An empty answer is not taken at all.
                dispatch(Intent.Submit("  "))
                // The blank answer must leave the phase at Asking.
                assertEquals(Phase.Asking, state.value.phase)
            }
            // Only the first item is answered wrong.
            answer(item, right = i != 0)
            // The cast fails unless answering moved the phase to Answered by the time state is
            // read.
            assertEquals(i != 0, (state.value.phase as Phase.Answered).correct)
            dispatch(Intent.Next)
        }
        // At the end, correctCount counts all but the first item and mistakes holds only that
        // item.
        val done = await { it.phase == Phase.Finished }
        assertEquals(items.size - 1, done.correctCount)
        assertEquals(listOf(items[0]), done.mistakes)
        return items[0]
    }

    /** The article's round with one mistake, once every answer is recorded. */
    private fun LearningApp.answerArticle(): QuizItem {
        val wrong = quiz(QuizRoute(articleId = ARTICLE)).runWithOneMistake()
        val dao = koin.get<QuizDao>()
        // Polls every 20 ms, for up to 10 s, until every question of the article has lastCorrect
        // set.
        runBlocking { withTimeout(10_000) { while (dao.byArticle(ARTICLE).any { it.lastCorrect == null }) delay(20) } }
        return wrong
    }

    @Test
    fun articleQuizRunsToItsResults() = LearningApp().use { app ->
        val quiz = app.quiz(QuizRoute(articleId = ARTICLE))
        quiz.runWithOneMistake()
        // Retrying the mistakes replays only the wrong item.
        quiz.dispatch(Intent.RetryMistakes)
        assertEquals(1, quiz.await { it.phase == Phase.Asking }.items.size)
    }

    @Test
    fun reviewServesTheDueQuestionsAfterAnswers() = LearningApp().use { app ->
        app.answerArticle()
        // The ids answered right, which the review queue must serve once they are due.
        val right = runBlocking { app.koin.get<QuizDao>().byArticle(ARTICLE) }.filter { it.lastCorrect == true }.map { it.id }
        assertTrue(right.isNotEmpty())
        // On the next day the questions answered right come up for review.
        app.daysAhead = 1
        val review = app.quiz(QuizRoute(review = true, subject = SUBJECT)).await { it.phase == Phase.Asking }.items.map { it.id }
        assertTrue(review.containsAll(right))
        // Review without a subject yields the same set, since only this subject has answers.
        val all = app.quiz(QuizRoute(review = true)).await { it.phase == Phase.Asking }.items.map { it.id }
        assertEquals(review.toSet(), all.toSet())
        assertEquals(mapOf(SUBJECT to review.size), runBlocking { app.koin.get<QuizDao>().reviewCountsBySubject() })
    }

    @Test
    fun mistakesServeTheWrongAnswers() = LearningApp().use { app ->
        assertEquals(Phase.Empty, app.quiz(QuizRoute(mistakes = true, subject = SUBJECT)).await { it.phase != Phase.Loading }.phase)
        val wrong = app.answerArticle()
        val mistakes = app.quiz(QuizRoute(mistakes = true, subject = SUBJECT))
        assertEquals(listOf(wrong.id), mistakes.await { it.phase == Phase.Asking }.items.map { it.id })
    }

    @Test
    fun examTaskPracticeServesTheTasksQuestions() = LearningApp().use { app ->
        val quiz = app.quiz(QuizRoute(subject = SUBJECT, exam = "$EXAM 2"))
        val state = quiz.await { it.phase == Phase.Asking }
        assertTrue(state.items.isNotEmpty())
        // Every item carries the requested exam task, and the title names it as the exam and task
        // 2.
        assertTrue(state.items.all { it.question.exam == "$EXAM 2" })
        assertEquals("$EXAM · задание 2", state.title)
        quiz.answer(state.items[0], right = true)
        assertEquals(true, (quiz.state.value.phase as Phase.Answered).correct)
    }

    @Test
    fun eachCardDeckRunsASessionToItsSummary() = LearningApp().use { app ->
        for (deck in listOf("stress", "paronyms", "dictionary")) {
            // Each deck name gets a fresh store.
            val cards = app.store<CardsStore>(deck)
            cards.dispatch(CardsContract.Intent.Load)
            val overview = cards.await { it.phase is CardsContract.Phase.Overview }.phase as CardsContract.Phase.Overview
            // The deck name is the failure message.
            assertTrue(overview.stats.fresh > 0, deck)
            cards.dispatch(CardsContract.Intent.Start)
            cards.await { it.phase is CardsContract.Phase.Session }
            var missed: String? = null
            while (true) {
                // The safe cast breaks out once the phase leaves Session.
                val card = (cards.state.value.phase as? CardsContract.Phase.Session ?: break).card
                // Only the first card with a wrong option is missed; wrongTap is null for a stress
                // card whose only vowel is stressed, and that card is tapped right.
                val wrong = if (missed == null) wrongTap(card) else null
                if (wrong != null) missed = card.key
                cards.dispatch(CardsContract.Intent.Tap(wrong ?: rightTap(card)))
                cards.dispatch(CardsContract.Intent.Next)
            }
            // The cast fails unless the session ended in Summary.
            val summary = cards.state.value.phase as CardsContract.Phase.Summary
            // The missed card came back at the end, and only first tries count.
            assertEquals(summary.total - 1, summary.correct, deck)
            assertEquals(listOf(missed), summary.mistakes.map { it.key }, deck)
        }
    }

    private fun rightTap(card: WordCard) = when (card) {
        is StressCard -> card.stressIndex
        is ChoiceCard -> card.answer
    }

    private fun wrongTap(card: WordCard) = when (card) {
        is StressCard -> card.vowels.firstOrNull { it != card.stressIndex }
        is ChoiceCard -> (card.answer + 1) % card.options.size
    }

    /** Starts a variant and answers its typed and chosen tasks right, the first one wrong. */
    private fun VariantStore.solve(wrongFirst: Boolean) {
        dispatch(VariantContract.Intent.Load)
        await { it.phase == VariantContract.Phase.Intro }
        dispatch(VariantContract.Intent.Start)
        val tasks = await { it.phase == VariantContract.Phase.Solving }.tasks
        tasks.forEachIndexed { i, task ->
            dispatch(VariantContract.Intent.Go(i))
            val q = task.item.question
            if (q.kind != QuestionKind.SOLUTION) {
                dispatch(VariantContract.Intent.Answer(if (wrongFirst && i == 0) "0x" else q.answers[0]))
            }
        }
        dispatch(VariantContract.Intent.Finish)
    }

    /** The history once the attempts being written have reached it. */
    private fun LearningApp.records(count: Int): List<VariantRecord> = runBlocking {
        val dao = koin.get<VariantHistoryDao>()
        // Polls every 20 ms, for up to 10 s, until the history holds at least count attempts.
        withTimeout(10_000) { while (dao.of(SUBJECT, EXAM).size < count) delay(20) }
        dao.of(SUBJECT, EXAM)
    }

    @Test
    fun variantRunsFromStartToScore() = LearningApp().use { app ->
        val variant = app.store<VariantStore>(SUBJECT, EXAM)
        variant.solve(wrongFirst = true)
        // Each solution is graded in turn with full points.
        while (variant.state.value.phase == VariantContract.Phase.Grading) {
            val s = variant.state.value
            variant.dispatch(VariantContract.Intent.Grade(s.index, s.maxGrade(s.current!!)))
        }
        val done = variant.await { it.phase == VariantContract.Phase.Results }
        val format = ExamFormats.of(SUBJECT, EXAM)!!
        // The first task was answered wrong and scores 0, so it is dropped; a solution counts its
        // max grade, any other task the format's points for its number.
        val expected = done.tasks.drop(1).sumOf {
            if (it.item.question.kind == QuestionKind.SOLUTION) done.maxGrade(it) else format.task(it.number)!!.points
        }
        assertEquals(0, done.points[0])
        assertEquals(expected, done.scored)
        val record = app.records(1).single()
        // The saved record keeps the scored points and the format's maximum.
        assertEquals(expected to format.max, record.points to record.max)
    }

    @Test
    fun historyShowsTwoAttemptsNewestFirst() = LearningApp().use { app ->
        repeat(2) { attempt ->
            val variant = app.store<VariantStore>(SUBJECT, EXAM)
            // Only the first attempt has a wrong answer, so the second must score higher.
            variant.solve(wrongFirst = attempt == 0)
            // Grading is skipped when the variant has solutions to grade.
            if (variant.state.value.phase == VariantContract.Phase.Grading) variant.dispatch(VariantContract.Intent.SkipGrading)
            variant.await { it.phase == VariantContract.Phase.Results }
            // Waits for this attempt's record before Done.
            app.records(attempt + 1)
            variant.dispatch(VariantContract.Intent.Done)
            // Keeps the two finishedAt values apart, as the strict newest-first check needs.
            Thread.sleep(5)
        }
        val history = app.store<VariantHistoryStore>(SUBJECT, EXAM)
        history.dispatch(VariantHistoryContract.Intent.Load)
        val state = history.await { !it.loading }
        assertEquals(2, state.records.size)
        assertTrue(state.records[0].finishedAt > state.records[1].finishedAt)
        assertTrue(state.records[0].points > state.records[1].points)
        // The chart holds the same records, oldest first.
        assertEquals(state.records.reversed(), state.chart)
    }

    @Test
    fun planIsSavedShownAndDeleted() = LearningApp().use { app ->
        val plan = app.store<PlanStore>("math", "ОГЭ")
        plan.dispatch(PlanContract.Intent.Load)
        val form = plan.await { !it.loading }
        // With no saved plan there is no daily view and the form opens for editing.
        assertNull(form.daily)
        assertTrue(form.editing)
        val today = form.today!!
        val storage = app.koin.get<PlanStorage>()
        // An empty target or a date that is not in the future saves nothing.
        plan.dispatch(PlanContract.Intent.SetDate(today.plus(DatePeriod(days = 30))))
        plan.dispatch(PlanContract.Intent.Save)
        plan.dispatch(PlanContract.Intent.SetTarget("20"))
        plan.dispatch(PlanContract.Intent.SetDate(today))
        plan.dispatch(PlanContract.Intent.Save)
        assertNull(storage.of("math", "ОГЭ"))

        // Target 20 is still in the form, so a date 30 days ahead makes the save go through.
        plan.dispatch(PlanContract.Intent.SetDate(today.plus(DatePeriod(days = 30))))
        plan.dispatch(PlanContract.Intent.Save)
        val daily = assertNotNull(plan.await { it.daily != null && !it.editing }.daily)
        assertEquals(20, daily.plan.target)
        // The date 30 days from today gives 30 days left.
        assertEquals(30, daily.daysLeft)
        assertTrue(daily.tasks.isNotEmpty())

        // Delete follows AskDelete; both the state and the storage are checked right after, with
        // no waiting.
        plan.dispatch(PlanContract.Intent.AskDelete)
        plan.dispatch(PlanContract.Intent.Delete)
        assertNull(plan.state.value.daily)
        assertNull(storage.of("math", "ОГЭ"))
    }

    private companion object {
        const val SUBJECT = "chemistry"
        const val EXAM = "ОГЭ"
        /** A chemistry article whose self-check has questions of more than one kind. */
        const val ARTICLE = "chemistry.atom.shells"
    }
}
