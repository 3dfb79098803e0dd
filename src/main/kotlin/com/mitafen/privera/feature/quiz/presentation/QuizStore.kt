package com.mitafen.privera.feature.quiz.presentation

import com.mitafen.privera.core.db.ArticleDao
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.model.QuizItem
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.quiz.AnswerChecker
import com.mitafen.privera.core.quiz.QuizOrder
import com.mitafen.privera.core.settings.AppSettings
import kotlin.random.Random
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Runs one quiz round: asks the items of a [QuizSource] one at a time, checks each answer, records
 * every attempt, and after a finished [QuizSource.Review] round may offer reminders. The round in
 * progress is kept in [saved].
 */
class QuizStore(
    private val quizDao: QuizDao,
    private val articleDao: ArticleDao,
    private val source: QuizSource,
    private val settings: AppSettings,
    private val resync: () -> Unit = {},
    private val random: Random = Random.Default,
    private val saved: SavedSlot = SavedSlot.None,
) : Store<QuizContract.State, QuizContract.Intent, QuizContract.SideEffect>(QuizContract.State()) {

    // Load may be dispatched more than once; only the first starts loading, so there is never a
    // second state collector writing to [saved].
    private var loadStarted = false

    override fun dispatch(intent: QuizContract.Intent) {
        when (intent) {
            QuizContract.Intent.Load -> {
                if (!loadStarted) {
                    loadStarted = true
                    load()
                }
            }
            is QuizContract.Intent.Choose -> choose(intent.option)
            is QuizContract.Intent.Submit -> submit(intent.text)
            QuizContract.Intent.Reveal -> reveal()
            QuizContract.Intent.Skip -> skip()
            is QuizContract.Intent.Grade -> grade(intent.points)
            QuizContract.Intent.Next -> next()
            QuizContract.Intent.RetryMistakes -> retryMistakes()
            QuizContract.Intent.AcceptReminders -> {
                // Accepting turns reminders on and settles the offer before [resync] runs.
                settings.remindersOn = true
                settings.reminderOfferShown = true
                update { it.copy(offerReminders = false) }
                resync()
            }
            QuizContract.Intent.DeclineReminders -> {
                settings.reminderOfferShown = true
                update { it.copy(offerReminders = false) }
            }
            QuizContract.Intent.RemindersDenied -> {
                // The system blocked the notifications: settle the offer ([reminderOfferShown]) so
                // the screen stops asking; [remindersOn] is left as it is.
                settings.reminderOfferShown = true
                update { it.copy(offerDenied = true) }
            }
        }
    }

    private fun load() = scope.launch {
        // Prefer the round kept in [saved]; anything unreadable or out of date starts the source fresh.
        val loaded = (restore() ?: fresh()).let {
            // The offer is recomputed here, so a restored finished review round can still show it.
            // The reminder minute always comes from settings, because the snapshot does not store
            // it.
            it.copy(
                offerReminders = shouldOffer(it.phase),
                offerMinute = settings.reminderMinute,
            )
        }
        // The loaded state is set before collecting begins, so the first value written is this
        // round and not the initial Loading state.
        update { loaded }
        // The collector never returns, so this must stay the last step. Every later state change
        // rewrites the snapshot, including null for Loading or Empty.
        state.collect { saved.write(snapshot(it)) }
    }

    /** Builds a round from [source]; a failed load falls back to a round with the default title. */
    private suspend fun fresh(): QuizContract.State {
        val state = runCatching {
            // The local copy lets the branches smart-cast [source] to each subtype.
            when (val source = source) {
                is QuizSource.OfArticle -> {
                    val article = articleDao.byId(source.articleId)
                    QuizContract.State(
                        title = article?.title ?: DEFAULT_TITLE,
                        items = QuizOrder.forArticle(quizDao.byArticle(source.articleId), random),
                    )
                }
                is QuizSource.OfExam -> QuizContract.State(
                    title = ExamLabel.parse(source.exam)?.fullTitle ?: source.exam,
                    items = QuizOrder.forExam(quizDao.byExam(source.subject, source.exam), random),
                    showTheory = true,
                )
                is QuizSource.Mistakes -> narrowed(
                    all = quizDao.mistakes(source.subject),
                    exam = source.exam,
                    articleId = source.articleId,
                    prefix = "Ошибки",
                    whole = "Мои ошибки",
                    order = { QuizOrder.forExam(it, random) },
                )
                is QuizSource.Review -> narrowed(
                    all = quizDao.review(source.subject),
                    exam = source.exam,
                    articleId = source.articleId,
                    prefix = "Повторение",
                    whole = "Повторение",
                    order = { QuizOrder.forReview(it, random) },
                )
            }
        }.getOrDefault(QuizContract.State(title = DEFAULT_TITLE))
        // The phase is set outside runCatching, so the default-title fallback also ends up Empty.
        return state.copy(
            phase = if (state.items.isEmpty()) QuizContract.Phase.Empty else QuizContract.Phase.Asking,
        )
    }

    /**
     * Rebuilds the snapshotted round by looking every item up again. Returns null — meaning "start
     * the source fresh" — when the blob is unreadable, references an article that no longer
     * carries the item, or points past the end of the list.
     */
    private suspend fun restore(): QuizContract.State? {
        val raw = saved.read() ?: return null
        return runCatching {
            val snapshot = json.decodeFromString(Snapshot.serializer(), raw)
            // The article id is the part of an item id before the first '/', so "a1/q3" is looked
            // up under "a1". Each article is queried once.
            val articles = snapshot.ids.map { it.substringBefore('/') }.distinct()
            val byId = articles.flatMap { quizDao.byArticle(it) }.associateBy { it.id }
            // One id with no matching item discards the whole snapshot, not just that item.
            val items = snapshot.ids.map { byId[it] ?: return@runCatching null }
            // This also rejects a snapshot with an empty id list, since it has no valid index.
            if (snapshot.index !in items.indices) return@runCatching null
            QuizContract.State(
                title = snapshot.title,
                items = items,
                index = snapshot.index,
                phase = snapshot.phase(),
                results = snapshot.results,
                points = snapshot.points,
                showTheory = snapshot.showTheory,
            )
        }.getOrNull()
    }

    private fun narrowed(
        all: List<QuizItem>,
        exam: String?,
        articleId: String?,
        prefix: String,
        whole: String,
        order: (List<QuizItem>) -> List<QuizItem>,
    ): QuizContract.State {
        val items = all.filter {
            // An exam matches either verbatim or through its parsed label.
            val examMatches = exam == null || it.question.exam == exam ||
                it.question.exam?.let(ExamLabel::parse)?.exam == exam
            // Narrowing to an article keeps only its items that carry no exam label.
            val articleMatches = articleId == null ||
                (it.articleId == articleId && it.question.exam?.let(ExamLabel::parse) == null)
            examMatches && articleMatches
        }
        val scope = when {
            exam != null -> ExamLabel.parse(exam)?.fullTitle ?: exam
            // Narrowing to an article takes its title from the first kept item. With no items
            // left, the plain [whole] title is used.
            articleId != null -> items.firstOrNull()?.articleTitle
            else -> null
        }
        return QuizContract.State(
            title = scope?.let { "$prefix · $it" } ?: whole,
            items = order(items),
            showTheory = true,
        )
    }

    private fun choose(option: Int) {
        val item = state.value.current ?: return
        // The chosen option reaches [AnswerChecker] as its decimal string, the same path a typed
        // answer takes.
        if (state.value.phase != QuizContract.Phase.Asking || item.question.kind != QuestionKind.SINGLE) return
        answer(item, option.toString())
    }

    private fun submit(text: String) {
        val item = state.value.current ?: return
        if (state.value.phase != QuizContract.Phase.Asking) return
        // Single-choice and solution questions have their own gestures (a choice, a reveal). For the
        // rest an empty field is "not yet answered", not "skipped", so it is ignored.
        if (item.question.kind == QuestionKind.SINGLE || item.question.kind == QuestionKind.SOLUTION) return
        if (text.isBlank()) return
        answer(item, text.trim())
    }

    private fun answer(item: QuizItem, given: String) {
        settle(item, given, AnswerChecker.isCorrect(item.question, given))
    }

    private fun skip() {
        val item = state.value.current ?: return
        if (state.value.phase != QuizContract.Phase.Asking) return
        // Solution questions cannot be skipped; they go through reveal and grade instead.
        if (item.question.kind == QuestionKind.SOLUTION) return
        // A skip counts as a wrong answer in results, with an empty given answer.
        settle(item, given = "", correct = false, skipped = true)
    }

    private fun reveal() {
        val item = state.value.current ?: return
        if (state.value.phase != QuizContract.Phase.Asking || item.question.kind != QuestionKind.SOLUTION) return
        update { it.copy(phase = QuizContract.Phase.Revealed) }
    }

    private fun grade(points: Int) {
        val item = state.value.current ?: return
        val max = item.question.maxPoints
        // Grading needs a revealed solution and 0..maxPoints. Only full marks count as correct,
        // but partial points are still kept in [points].
        if (state.value.phase != QuizContract.Phase.Revealed || points !in 0..max) return
        settle(item, given = points.toString(), correct = points == max, points = points)
    }

    private fun settle(item: QuizItem, given: String, correct: Boolean, points: Int? = null, skipped: Boolean = false) {
        update {
            it.copy(
                phase = QuizContract.Phase.Answered(given, correct, skipped),
                results = it.results + (item.id to correct),
                points = if (points == null) it.points else it.points + (item.id to points),
            )
        }
        // Recorded right away rather than on [next]; a failure to record is ignored.
        scope.launch { runCatching { quizDao.record(item.articleId, item.question.key, correct) } }
    }

    private fun next() {
        // Next is ignored until the current item is answered. Leaving the last item finishes the
        // round instead of moving the index.
        if (state.value.phase !is QuizContract.Phase.Answered) return
        update {
            if (it.isLast) {
                it.copy(
                    phase = QuizContract.Phase.Finished,
                    offerReminders = shouldOffer(QuizContract.Phase.Finished),
                    offerMinute = settings.reminderMinute,
                )
            } else {
                it.copy(index = it.index + 1, phase = QuizContract.Phase.Asking)
            }
        }
    }

    /**
     * Reminders are offered only at the end of a review round, and only while they are off and the
     * offer has not been answered yet.
     */
    private fun shouldOffer(phase: QuizContract.Phase): Boolean =
        phase == QuizContract.Phase.Finished && source is QuizSource.Review && !settings.remindersOn && !settings.reminderOfferShown

    private fun retryMistakes() {
        val mistakes = state.value.mistakes
        // A retry needs a finished round with at least one mistake.
        if (state.value.phase != QuizContract.Phase.Finished || mistakes.isEmpty()) return
        // A retry starts a new round, so the reminder offer is dropped.
        update {
            // The retry round reuses the title and theory flag and replays only the mistaken
            // items, with cleared results and points.
            it.copy(
                items = mistakes,
                index = 0,
                phase = QuizContract.Phase.Asking,
                results = emptyMap(),
                points = emptyMap(),
                offerReminders = false,
            )
        }
    }

    /**
     * Serialises the round for [saved], or null when there is nothing worth keeping: while loading
     * or when the quiz is empty.
     */
    private fun snapshot(state: QuizContract.State): String? {
        val (phase, answered) = when (val phase = state.phase) {
            QuizContract.Phase.Asking -> "asking" to null
            QuizContract.Phase.Revealed -> "revealed" to null
            is QuizContract.Phase.Answered -> "answered" to phase
            QuizContract.Phase.Finished -> "finished" to null
            // Loading and Empty rounds are not kept.
            QuizContract.Phase.Loading, QuizContract.Phase.Empty -> return null
        }
        return json.encodeToString(
            Snapshot.serializer(),
            Snapshot(
                title = state.title,
                showTheory = state.showTheory,
                ids = state.items.map { it.id },
                index = state.index,
                phase = phase,
                given = answered?.given,
                correct = answered?.correct,
                skipped = answered?.skipped ?: false,
                results = state.results,
                points = state.points,
            ),
        )
    }

    @Serializable
    private data class Snapshot(
        val title: String,
        val showTheory: Boolean,
        val ids: List<String>,
        val index: Int,
        val phase: String,
        val given: String? = null,
        val correct: Boolean? = null,
        val skipped: Boolean = false,
        val results: Map<String, Boolean> = emptyMap(),
        val points: Map<String, Int> = emptyMap(),
    ) {
        /**
         * An unknown phase string resumes as Asking instead of failing the restore.
         */
        fun phase(): QuizContract.Phase = when (phase) {
            "asking" -> QuizContract.Phase.Asking
            "revealed" -> QuizContract.Phase.Revealed
            "answered" -> QuizContract.Phase.Answered(given ?: "", correct == true, skipped)
            "finished" -> QuizContract.Phase.Finished
            else -> QuizContract.Phase.Asking
        }
    }

    private companion object {
        /** Title used when no better one is known. */
        const val DEFAULT_TITLE = "Проверь себя"

        /**
         * Extra keys in a stored blob are skipped. Fields missing from it take the defaults
         * declared on [Snapshot].
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
