/*
 * Runs one timed exam variant for a subject and exam as a state machine that moves through Phase
 * values: Intro, Loading, Solving, then Grading for self-scored solution tasks, and finally
 * Results. Intents arrive through dispatch and become state updates. Each change to tasks,
 * answers, grades or finish time is followed by save, which writes a snapshot to VariantStorage so
 * load can later restore an attempt in progress. When results are first shown, the score is
 * written once to history, along with per-question statistics in QuizDao.
 */
package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.db.VariantHistoryDao
import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.exam.SavedTask
import com.mitafen.privera.core.exam.SavedVariant
import com.mitafen.privera.core.exam.TaskScore
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.core.exam.VariantScoring
import com.mitafen.privera.core.exam.VariantStorage
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.quiz.QuizOrder
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.feature.variant.presentation.VariantContract.Intent
import com.mitafen.privera.feature.variant.presentation.VariantContract.OtherVariant
import com.mitafen.privera.feature.variant.presentation.VariantContract.Phase
import com.mitafen.privera.feature.variant.presentation.VariantContract.SideEffect
import com.mitafen.privera.feature.variant.presentation.VariantContract.State
import com.mitafen.privera.feature.variant.presentation.VariantContract.Task

import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The format lookup, clock and random source are constructor parameters, so timing and question
 * choice depend only on what is passed in.
 */
class VariantStore(
    private val quizDao: QuizDao,
    private val storage: VariantStorage,
    private val history: VariantHistoryDao,
    private val subject: String,
    private val exam: String,
    private val formatOf: (String, String) -> ExamFormat? = ExamFormats::of,
    private val clock: () -> Long = { nowMillis() },
    private val random: Random = Random.Default,
) : Store<State, Intent, SideEffect>(State()) {

    // Lets a repeated Load run again only while the screen is on Intro, so a Load during solving
    // does not reset the attempt.
    private var loadStarted = false

    // Set only after history and statistics have been written for the current attempt, so
    // showResults does not record the same attempt twice.
    private var recorded = false

    override fun dispatch(intent: Intent) {
        when (intent) {
            Intent.Load -> if (!loadStarted || state.value.phase == Phase.Intro) {

                loadStarted = true
                load()
            }

            Intent.Start -> start()
            Intent.ConfirmAbandon -> update { it.copy(confirmAbandon = true) }
            Intent.CancelAbandon -> update { it.copy(confirmAbandon = false) }
            // Only allowed on Intro; clearing otherActive is what lets start proceed.
            Intent.Abandon -> if (state.value.phase == Phase.Intro) {
                storage.active = null
                update { it.copy(otherActive = null, confirmAbandon = false) }
            }

            Intent.Tick -> tick()
            is Intent.Go -> go(intent.index)
            Intent.Next -> go(state.value.index + 1)
            Intent.Prev -> go(state.value.index - 1)
            is Intent.Choose -> choose(intent.option)
            is Intent.Answer -> answer(intent.text)
            Intent.Finish -> askFinish()
            Intent.ConfirmFinish -> finish()
            Intent.CancelFinish -> update { it.copy(confirmFinish = null) }
            is Intent.Grade -> grade(intent.index, intent.points)
            // Leaves the remaining solution tasks ungraded; showResults then counts them as 0
            // points.
            Intent.SkipGrading -> if (state.value.phase == Phase.Grading) showResults()
            Intent.CloseReview -> update { it.copy(reviewing = false) }
            Intent.Done -> done()
        }
    }

    private fun load() = scope.launch {
        val format = formatOf(subject, exam)
        if (format == null) {
            update { it.copy(phase = Phase.Empty) }
            return@launch
        }
        val live = storage.live
        val sameVariant = live != null && live.subject == subject && live.exam == exam
        // If the history lookup fails, the previous result is simply absent and loading carries
        // on.
        val previous = runCatching { history.last(subject, exam) }.getOrNull()
        update { it.copy(previous = previous) }
        // A stored variant for a different subject or exam is not restored; it is reported as
        // otherActive and blocks start until abandoned.
        if (live != null && sameVariant) {
            restore(format, live)
        } else {
            intro(format, live?.let { OtherVariant(it.subject, it.exam) })
        }
    }

    private fun intro(format: ExamFormat, otherActive: OtherVariant?) = update {
        it.copy(
            phase = Phase.Intro,
            format = format,
            now = clock(),
            otherActive = otherActive,
            confirmAbandon = it.confirmAbandon && otherActive != null,
        )
    }

    private suspend fun restore(format: ExamFormat, saved: SavedVariant) {
        // Drops saved tasks that the format no longer defines; a saved question missing from its
        // pool is replaced by a fresh pick without its answer, and the task is dropped if the pool
        // is empty.
        val tasks = saved.tasks.mapNotNull { st ->
            if (format.task(st.number) == null) {
                return@mapNotNull null
            }
            // Question pools are keyed by the exam name and the task number, for example "$exam 5"
            // for task 5.
            val pool = quizDao.byExam(subject, "$exam ${st.number}")
            pool.firstOrNull { it.articleId == st.articleId && it.question.key == st.questionKey }
                ?.let { Task(st.number, it, st.answer, st.grade) }
                ?: QuizOrder.forExam(pool, random, 1).firstOrNull()
                    ?.let { Task(st.number, it) }
        }
        recorded = false
        // If nothing survives, the stale save is cleared and the user returns to Intro, keeping
        // the previous result.
        if (tasks.isEmpty()) {
            storage.active = null
            update {
                State(phase = Phase.Intro, format = format, now = clock(), previous = it.previous)
            }
            return
        }
        update {
            it.copy(
                phase = Phase.Solving,
                format = format,
                tasks = tasks,
                now = clock(),
                startedAt = saved.startedAt,
                deadline = saved.deadline,
                finishedAt = saved.finishedAt,
            )
        }
        save()

        // A variant whose deadline passed while the app was closed is finished at once, and a
        // variant that was already finished resumes at grading or results.
        if (saved.finishedAt == null && clock() >= saved.deadline) finish()

        else if (saved.finishedAt != null) afterFinish()
    }

    private fun start() {
        val format = state.value.format ?: return
        // Start is refused while another subject's variant is still stored.
        if (state.value.phase != Phase.Intro || state.value.otherActive != null) return
        update { it.copy(phase = Phase.Loading) }
        scope.launch {
            val tasks = format.tasks.mapNotNull { spec ->
                val pool = quizDao.byExam(subject, "$exam ${spec.number}")
                QuizOrder.forExam(pool, random, 1).firstOrNull()?.let { Task(spec.number, it) }
            }
            if (tasks.isEmpty()) {
                update { it.copy(phase = Phase.Empty) }
                return@launch
            }
            val started = clock()
            recorded = false
            update {
                it.copy(
                    phase = Phase.Solving,
                    tasks = tasks,
                    index = 0,
                    now = started,
                    startedAt = started,
                    deadline = started + format.minutes.toLong() * 60_000L,
                    finishedAt = null,
                    points = emptyList(),
                )
            }
            save()
        }
    }

    private fun tick() {
        val now = clock()
        update { it.copy(now = now) }
        // The deadline is enforced here as well as in answer, so time running out ends the attempt
        // even without input.
        if (state.value.phase == Phase.Solving && now >= state.value.deadline) finish()
    }

    private fun go(index: Int) {
        // Out-of-range indices from Next or Prev at the ends are ignored.
        if (index !in state.value.tasks.indices) return
        when (state.value.phase) {
            Phase.Solving -> update { it.copy(index = index) }
            Phase.Results -> update { it.copy(index = index, reviewing = true) }
            else -> Unit
        }
    }

    private fun choose(option: Int) {
        when (state.value.phase) {
            Phase.Solving ->
                if (state.value.current?.item?.question?.kind == QuestionKind.SINGLE) {
                    answer(option.toString())
                }
            // On the results list the option is a 1-based task number, so choose(3) opens the task
            // at index 2 for review.
            Phase.Results -> if (!state.value.reviewing) go(option - 1)
            else -> Unit
        }
    }

    private fun answer(text: String) {
        if (state.value.phase != Phase.Solving) return
        // An answer given after the deadline is not stored; it ends the attempt instead.
        if (clock() >= state.value.deadline) {
            finish()
            return
        }
        val at = state.value.index
        // Input is trimmed and cut to MAX_ANSWER_LENGTH characters, and blank input clears the
        // answer; for example, "  " becomes null.
        val value = text.trim().take(MAX_ANSWER_LENGTH).ifEmpty { null }
        update { s ->
            s.copy(tasks = s.tasks.mapIndexed { i, t -> if (i == at) t.copy(answer = value) else t })
        }
        save()
    }

    private fun askFinish() {
        if (state.value.phase != Phase.Solving) return
        // Solution tasks are not counted because they are not answered in the app; for example,
        // two blank short-answer tasks open a confirmation showing 2.
        val empty = state.value.tasks.count { !it.answered && it.item.question.kind != QuestionKind.SOLUTION }
        if (empty == 0) finish() else update { it.copy(confirmFinish = empty) }
    }

    private fun finish() {
        if (state.value.phase != Phase.Solving) return
        update {
            // The finish time is capped at the deadline, so a late finish after a restore is
            // recorded as ending at the deadline.
            it.copy(finishedAt = minOf(clock(), it.deadline), confirmFinish = null)
        }
        save()
        afterFinish()
    }

    private fun afterFinish() {
        // Called again after each grade, so grading walks through the ungraded solution tasks one
        // by one until none remain.
        val pending = state.value.solutionIndices.firstOrNull { state.value.tasks[it].grade == null }
        if (pending != null) {
            update { it.copy(phase = Phase.Grading, index = pending) }
        } else {
            showResults()
        }
    }

    private fun grade(index: Int, points: Int) {
        val s = state.value
        val task = s.current ?: return
        // Grades are accepted only for the task on screen during Grading, and only once per task.
        if (s.phase != Phase.Grading || index != s.index || task.grade != null) return
        if (points !in 0..s.maxGrade(task)) return
        update { st ->
            st.copy(tasks = st.tasks.mapIndexed { i, t -> if (i == st.index) t.copy(grade = points) else t })
        }
        save()
        afterFinish()
    }

    private fun showResults() {
        val s = state.value
        val format = s.format ?: return
        // Solution tasks score their self-grade clamped to the task maximum, or 0 if ungraded;
        // other tasks are scored by VariantScoring against the stored answer.
        val points = s.tasks.map { t ->
            val f = format.task(t.number) ?: return@map 0
            if (t.item.question.kind == QuestionKind.SOLUTION) {
                (t.grade ?: 0).coerceIn(0, f.points)
            } else {
                VariantScoring.points(t.item.question, t.answer, f)
            }
        }
        update { it.copy(phase = Phase.Results, index = 0, points = points, reviewing = false) }
        // Reopening results after a restore or after review reuses the computed points without
        // writing history again.
        if (recorded) return
        val finishedAt = s.finishedAt ?: clock()
        val total = points.sum()
        val max = format.max
        val taskScores = s.tasks.mapIndexedNotNull { i, t ->
            format.task(t.number)?.let { f -> TaskScore(t.number, points[i], f.points) }
        }
        val record = VariantRecord(subject, exam, finishedAt, s.startedAt, total, max, taskScores)

        // UNDISPATCHED starts the write right away in the caller, and NonCancellable keeps it
        // running if the store's scope is cancelled mid-write.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            withContext(NonCancellable) {
                try {
                    history.add(record)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // If the history write fails, statistics are skipped and recorded stays false,
                    // so a later showResults for this attempt tries again.
                    return@withContext
                }
                s.tasks.forEachIndexed { i, t ->
                    val full = format.task(t.number)?.points ?: return@forEachIndexed
                    // Only tasks the user answered or graded count toward statistics, and a task
                    // counts as correct only with full points.
                    val attempted = t.answered || (
                        t.item.question.kind == QuestionKind.SOLUTION && t.grade != null
                        )
                    if (!attempted) return@forEachIndexed
                    try {
                        quizDao.record(t.item.articleId, t.item.question.key, points[i] == full)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // skip this task's statistics and go on with the rest
                    }
                }
                // The flag is set only if the user is still viewing this same attempt, identified
                // by startedAt, so a reset or new start in the meantime is not marked as recorded.
                if (state.value.phase == Phase.Results && state.value.startedAt == s.startedAt) {
                    recorded = true
                    save()
                }
            }
        }
    }

    // Clears the stored attempt and returns to Intro, then reloads the latest history entry so the
    // result just recorded shows as previous.
    private fun done() {
        if (state.value.phase != Phase.Results) return
        storage.active = null
        recorded = false
        update {
            it.copy(
                phase = Phase.Intro,
                tasks = emptyList(),
                index = 0,
                startedAt = 0L,
                deadline = 0L,
                finishedAt = null,
                confirmFinish = null,
                points = emptyList(),
                reviewing = false,
            )
        }
        scope.launch {
            val previous = runCatching { history.last(subject, exam) }.getOrNull()
            update { it.copy(previous = previous) }
        }
    }

    private fun save() {
        val s = state.value
        storage.active =
            SavedVariant(
                subject = subject,
                exam = exam,
                startedAt = s.startedAt,
                deadline = s.deadline,
                tasks = s.tasks.map {
                    // Questions are stored by article id and question key, which restore uses to
                    // find the same question in its pool again.
                    SavedTask(it.number, it.item.articleId, it.item.question.key, it.answer, it.grade)
                },
                finishedAt = s.finishedAt,
                recorded = recorded,
            )
    }

    private companion object {
        /**
         * Limit in characters applied to typed answers in answer.
         */
        const val MAX_ANSWER_LENGTH = 40
    }
}
