package com.mitafen.privera.core.plan

import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.util.nowMillis
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Plánovač skúšok: denný plán sa počíta zo [ExamPlan] a úloh v DB, čistá matematika je v [DailyPlans].
 *
 * Ak sa plán posunie ([DailyPlans.rolled]), posunutý [ExamPlan] sa uloží späť do úložiska. */
class ExamPlanner(
    private val storage: PlanStorage,
    private val quizDao: QuizDao,
    private val clock: () -> Long = { nowMillis() },
    private val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
) {
    /** Dnešný dátum podľa [clock] v zóne [zone]. */
    fun today(): LocalDate =
        Instant.fromEpochMilliseconds(clock()).toLocalDateTime(zone()).date

    /** Dnešný režim KONKRÉTNEJ závazky; bez uloženej závazky alebo formátu skúšky → `null`. */
    suspend fun daily(subject: String, exam: String): DailyPlan? =
        storage.of(subject, exam)?.let { daily(it) }

    /** Dnešné režimy VŠETKÝCH závazok (zoradené ako uložené); závazka, ktorej výpočet zlyhá, odpadá. */
    suspend fun all(): List<DailyPlan> =
        storage.getAll().mapNotNull { dailyOrNull(it) }

    /** Dnešné režimy závazok predmetu [subject] podľa skúšky; závazka bez plánu odpadá, nie padá celé. */
    suspend fun ofSubject(subject: String): Map<String, DailyPlan> =
        storage.getAll().filter { it.subject == subject }
            .mapNotNull { plan -> dailyOrNull(plan)?.let { plan.exam to it } }
            .toMap()

    /** A plan whose computation fails gives null; cancellation of the caller still propagates. */
    private suspend fun dailyOrNull(plan: ExamPlan): DailyPlan? =
        runCatching { daily(plan) }.onFailure { e -> if (e is CancellationException) throw e }.getOrNull()

    /** Dnešný plán závazky; posunutý plán sa uloží, ak sa zmenil. */
    private suspend fun daily(plan: ExamPlan): DailyPlan? {
        // Without a known exam format there is no plan; `all` and `ofSubject` then skip this
        // commitment.
        val format = ExamFormats.of(plan.subject, plan.exam) ?: return null
        // Read the date once, so rolling and the daily plan both use the same day even if the run
        // crosses midnight.
        val today = today()
        val tasks = quizDao.examTasks(plan.subject).filter { it.label.exam == plan.exam }
        // Review items whose exam label is missing or fails to parse never count toward this exam.
        val review = quizDao.review(plan.subject).count { item ->
            item.question.exam?.let { ExamLabel.parse(it)?.exam } == plan.exam
        }
        val rolled = DailyPlans.rolled(plan, format, tasks, review, today)
        // Save only when rolling changed the plan, so an unchanged day causes no storage write;
        // the day's plan below is built from the rolled plan either way.
        if (rolled != plan) storage.save(rolled)
        val answered = quizDao.answeredToday(plan.subject, plan.exam)
        return DailyPlans.daily(rolled, format, tasks, answered, review, today)
    }
}
