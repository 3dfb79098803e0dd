/*
 * Checks the app's pure learning rules against fixed inputs: answer checking per question kind,
 * box-and-due-date repetition, the order of a card session, partial exam points and marks, the
 * score forecast, and the rolled daily plan. None of these tests start the app or touch storage.
 * The helpers `q`, `format` and `task` build small inputs so each expected number can be traced by
 * hand. The last two tests share `format` (four tasks worth 1+2+2+2 = 7) and the same task
 * progress, so the plan's forecast of 3 matches the forecast test.
 */
package com.mitafen.privera.learning

import com.mitafen.privera.core.cards.CardSession
import com.mitafen.privera.core.cards.CardState
import com.mitafen.privera.core.cards.StressCard
import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.exam.ExamTaskFormat
import com.mitafen.privera.core.exam.PartialRule
import com.mitafen.privera.core.exam.ScoreForecasts
import com.mitafen.privera.core.exam.VariantScoring
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.ExamTask
import com.mitafen.privera.core.model.Question
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.plan.DailyPlans
import com.mitafen.privera.core.plan.ExamPlan
import com.mitafen.privera.core.quiz.AnswerChecker
import com.mitafen.privera.core.quiz.Repetition
import com.mitafen.privera.core.quiz.Schedule
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LearningRulesTest {
    /**
     * Builds a question that varies only in kind and accepted answers; every other constructor
     * argument is the same fixed value in each test.
     */
    private fun q(kind: QuestionKind, vararg answers: String) =
        Question("k", kind, "", emptyList(), answers.toList(), "", null)

    @Test
    fun answersAreCheckedPerKind() {
        val number = q(QuestionKind.NUMBER, "0.5")
        // A number answer is accepted with a decimal comma, with surrounding spaces, or as an
        // equal fraction; the answer text is passed as the assertion message so a failure names
        // the input.
        listOf("0,5", " 0.5 ", "1/2").forEach { assertTrue(AnswerChecker.isCorrect(number, it), it) }
        // Empty and blank input, a different value, and a fraction that divides by zero are all
        // rejected rather than throwing.
        listOf("", "   ", "0.6", "1/0").forEach { assertFalse(AnswerChecker.isCorrect(number, it), it) }
        // The typed answer uses the Unicode minus sign (U+2212), which must count the same as the
        // ASCII hyphen-minus.
        assertTrue(AnswerChecker.isCorrect(q(QuestionKind.NUMBER, "-3"), "\u22123"))
        // A fraction stored as the answer takes its decimal value too.
        assertTrue(AnswerChecker.isCorrect(q(QuestionKind.NUMBER, "3/4"), "0,75"))

        val word = q(QuestionKind.WORD, "ёлка")
        // Word answers ignore letter case and treat ё and е as the same letter.
        assertTrue(AnswerChecker.isCorrect(word, "ЕЛКА"))
        // A different ending is still wrong, so word answers are not fuzzy-matched.
        assertFalse(AnswerChecker.isCorrect(word, "ёлки"))
        assertTrue(AnswerChecker.isCorrect(q(QuestionKind.WORD, "2 5"), "2, 5"))
        assertFalse(AnswerChecker.isCorrect(q(QuestionKind.WORD, "2 5"), "5 2"))

        val multiple = q(QuestionKind.MULTIPLE, "135")
        // For multiple choice, the order of the digits and the commas and spaces between them are
        // ignored.
        listOf("531", "1, 3, 5").forEach { assertTrue(AnswerChecker.isCorrect(multiple, it), it) }
        // A missing choice, an extra choice or a stray letter each make the whole answer wrong.
        listOf("13", "1345", "1a35").forEach { assertFalse(AnswerChecker.isCorrect(multiple, it), it) }

        assertTrue(AnswerChecker.isCorrect(q(QuestionKind.SINGLE, "2"), "2"))
        assertFalse(AnswerChecker.isCorrect(q(QuestionKind.SINGLE, "2"), "3"))
    }

    @Test
    fun repetitionMovesBoxesAndDueDates() {
        val zone = TimeZone.UTC
        // Gives epoch milliseconds for midnight, or for `hour`, on a `day` of one fixed month in
        // `zone`; `now` is 15:00 on day 10.
        fun at(day: Int, hour: Int = 0) = LocalDateTime(2024, 3, day, hour, 0).toInstant(zone).toEpochMilliseconds()
        val now = at(10, 15)

        // A question with no schedule that is answered right starts in box 1 and is due at the
        // start of the next day (day 11 at 00:00), not 24 hours after `now`.
        assertEquals(Schedule(box = 1, dueAt = at(11)), Repetition.next(null, true, now, zone))
        // A due box-2 question goes to box 3, seven days on from the start of today.
        assertEquals(Schedule(box = 3, dueAt = at(17)), Repetition.next(Schedule(2, at(9)), true, now, zone))
        // A wrong answer sends even a box-4 question to box 0 and makes it due at once (`dueAt =
        // now`).
        assertEquals(Schedule(box = 0, dueAt = now), Repetition.next(Schedule(4, at(9)), false, now, zone))
        // Practice before the question is due leaves it where it is.
        val early = Schedule(2, at(12))
        assertEquals(early, Repetition.next(early, true, now, zone))
        // A long-overdue box-5 question that is answered right ends exactly on `TOP_BOX`, so the
        // box never climbs past that limit.
        assertEquals(Repetition.TOP_BOX, Repetition.next(Schedule(5, at(1)), true, now, zone).box)
    }

    @Test
    fun cardSessionTakesMistakesThenDueThenNewCards() {
        val zone = TimeZone.UTC
        val now = LocalDateTime(2024, 3, 10, 12, 0).toInstant(zone).toEpochMilliseconds()
        val day = 86_400_000L
        fun card(key: String) = StressCard("a", key, "сОкол", "")
        // Five cards: one never seen, one not due until five days from now, one due yesterday, and
        // two answered wrong at different times.
        val states = listOf(
            CardState(card("new"), null, 0, 0),
            CardState(card("later"), true, 2, now + 5 * day),
            CardState(card("due"), true, 1, now - day),
            CardState(card("wrong2"), false, 0, now),
            CardState(card("wrong1"), false, 0, now - day),
        )
        // Cards answered wrong come first, the older mistake (`wrong1`) before the newer one, then
        // due cards, then new ones; "later" is left out because it is not yet due.
        assertEquals(
            listOf("wrong1", "wrong2", "due", "new"),
            CardSession.pick(states, now, zone, Random(1)).map { it.key },
        )
        // With `size = 2` the list is cut after the two mistakes, so the size limit applies after
        // the ordering.
        assertEquals(listOf("wrong1", "wrong2"), CardSession.pick(states, now, zone, size = 2).map { it.key })
        val stats = CardSession.stats(states, now, zone)
        // `due` counts the three cards whose due time is at or before `now` ("due", "wrong1",
        // "wrong2"); `fresh` counts only the card with no result yet.
        assertEquals(listOf(5, 1, 3), listOf(stats.total, stats.fresh, stats.due))
    }

    @Test
    fun variantScoringGivesPartialPointsAndMarks() {
        // Makes a 2-point format for task 1 that scores partial answers by `rule`.
        val two = { rule: PartialRule -> ExamTaskFormat(1, 2, rule) }
        val choice = q(QuestionKind.MULTIPLE, "135")
        assertEquals(2, VariantScoring.points(choice, "351", two(PartialRule.CHOICE_STRICT)))
        // Under `CHOICE_STRICT` a full set in any order earns 2 points, one missing choice earns
        // 1, and two missing choices earn 0.
        assertEquals(1, VariantScoring.points(choice, "13", two(PartialRule.CHOICE_STRICT)))
        assertEquals(0, VariantScoring.points(choice, "1", two(PartialRule.CHOICE_STRICT)))
        // `NONE` gives no partial credit: the same answer that earns 1 point above earns 0 here.
        assertEquals(0, VariantScoring.points(choice, "13", two(PartialRule.NONE)))

        val digits = q(QuestionKind.NUMBER, "2143")
        // `POSITIONS` compares digit by digit: "2144" misses one place of "2143" and earns 1
        // point.
        assertEquals(1, VariantScoring.points(digits, "2144", two(PartialRule.POSITIONS)))
        // "2314" against "2143" differs in three places (3≠1, 1≠4, 4≠3), so it earns nothing.
        assertEquals(0, VariantScoring.points(digits, "2314", two(PartialRule.POSITIONS)))
        // `POSITIONS_LENIENT` still gives 1 point to "243", which has one digit fewer than the
        // answer.
        assertEquals(1, VariantScoring.points(digits, "243", two(PartialRule.POSITIONS_LENIENT)))
        // With 3 points at stake, `POSITIONS_GRADED` gives "2134" 1 point, since its last two
        // digits are swapped against "2143".
        assertEquals(1, VariantScoring.points(digits, "2134", ExamTaskFormat(1, 3, PartialRule.POSITIONS_GRADED)))

        val pair = q(QuestionKind.WORD, "3 5")
        // A reversed number pair earns 1 point under `NUMBER_PAIR` but 0 under `TWO_ITEMS`; an
        // unanswered task (null) always earns 0.
        assertEquals(1, VariantScoring.points(pair, "5 3", two(PartialRule.NUMBER_PAIR)))
        assertEquals(0, VariantScoring.points(pair, "5 3", two(PartialRule.TWO_ITEMS)))
        assertEquals(0, VariantScoring.points(pair, null, two(PartialRule.NUMBER_PAIR)))

        // Every task of the 4th-grade mathematics format is listed, and their points make up its maximum.
        val fourth = ExamFormats.of("math", "ВПР 4")!!
        // Task numbers must run 1..11 with no gaps, and the points of the tasks must add up to
        // `max`, so a change to either one breaks this check.
        assertEquals((1..11).toList(), fourth.tasks.map { it.number })
        assertEquals(fourth.max, fourth.tasks.sumOf { it.points })

        // Marks are thresholds: at 3 points or more the mark is 3, at 6 or more it is 4, and at 9
        // or more it is 5; anything below 3 gets mark 2.
        val format = ExamFormat("math", "ОГЭ", 60, 10, listOf(ExamTaskFormat(1, 1)), marks = listOf(3, 6, 9))
        // Traced: 2 is below 3, so mark 2; 3 gives mark 3; 8 is at least 6 but below 9, so mark 4;
        // 9 gives mark 5.
        assertEquals(listOf(2, 3, 4, 5), listOf(2, 3, 8, 9).map { format.mark(it) })
        // A format without thresholds gives no mark (null) rather than a default one.
        assertNull(format.copy(marks = emptyList()).mark(9))
    }

    /**
     * Four tasks worth 1, 2, 2 and 2 points, for a maximum of 7.
     */
    private val format = ExamFormat(
        "math", "ОГЭ", 60, 7,
        listOf(ExamTaskFormat(1, 1), ExamTaskFormat(2, 2), ExamTaskFormat(3, 2), ExamTaskFormat(4, 2)),
    )

    /**
     * Builds progress for task `n` of the exam: `total` questions, of which `answered` were
     * answered and `correct` were right.
     */
    private fun task(n: Int, total: Int, answered: Int, correct: Int) =
        ExamTask(ExamLabel("ОГЭ $n", "ОГЭ", n), total, answered, correct)

    @Test
    fun scoreForecastSumsExpectedPointsAndNamesLosses() {
        // With no answered question there is no forecast at all, rather than a forecast of 0.
        assertNull(ScoreForecasts.of(format, listOf(task(1, 3, 0, 0))))
        // Each task is expected to earn its points times its share of right answers: task 1 earns
        // 1·2/2, task 2 earns 2·1/4 and task 3 earns 2·1/2.
        val forecast = ScoreForecasts.of(format, listOf(task(1, 3, 2, 2), task(2, 3, 4, 1), task(3, 3, 2, 1)))!!
        // 1 + 2·1/4 + 2·1/2 = 2.5, rounded once.
        assertEquals(3, forecast.score)
        // Losses list only the tasks that are expected to lose points (2 and 3); task 1 is fully
        // right and is left out.
        assertEquals(listOf(2, 3), forecast.losses.map { it.number })
        // Task 4 has no progress entry at all, so it is reported as untouched.
        assertEquals(listOf(4), forecast.untouched)
    }

    @Test
    fun dailyPlanPicksTheCostliestTasksAndCountsTodaysAnswers() {
        // The same progress as the forecast test, plus task 4, which has 3 questions and none
        // answered.
        val tasks = listOf(task(1, 3, 2, 2), task(2, 12, 4, 1), task(3, 3, 2, 1), task(4, 3, 0, 0))
        val today = LocalDate(2024, 3, 10)
        // The plan's date string is two days after `today`, which is where `daysLeft = 2` comes
        // from.
        val plan = ExamPlan("math", "ОГЭ", "2024-03-12", target = 7)
        val rolled = DailyPlans.rolled(plan, format, tasks, review = 2, today = today)
        // Two days left for three candidates give two tasks: task 1 is solved, and the untried
        // task 4 goes before task 3 at the same loss.
        assertEquals(listOf(2, 4), rolled.picks)
        // Rolling an already rolled plan again on the same day returns an equal plan, so picks
        // stay fixed within a day.
        assertEquals(rolled, DailyPlans.rolled(rolled, format, tasks, 2, today))

        // The map gives today's answers per task number; task 2 had 10 answers today.
        val daily = DailyPlans.daily(rolled, format, tasks, mapOf(2 to 10, 3 to 1), review = 2, today = today)
        // Task 2 is done and task 4 is not, in the same order as `picks`.
        assertEquals(listOf(true, false), daily.tasks.map { it.done })
        assertEquals(listOf(10, 3), daily.tasks.map { it.session })
        assertEquals(2, daily.daysLeft)
        // The daily forecast equals the `ScoreForecasts` result for this progress (2.5 rounded to
        // 3).
        assertEquals(3, daily.forecast)
        assertEquals(3, daily.steps)
    }
}
