package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.mitafen.privera.content.QuestionDto
import com.mitafen.privera.core.model.Criterion
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.ExamTask
import com.mitafen.privera.core.model.Question
import com.mitafen.privera.core.model.QuestionGroup
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.model.QuizItem
import com.mitafen.privera.core.model.QuizSummary
import com.mitafen.privera.core.quiz.DueItem
import com.mitafen.privera.core.quiz.Repetition
import com.mitafen.privera.core.quiz.ReviewOutlook
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Доступ к банку вопросов и ответам пользователя. payload каждой строки
 * парсится kotlinx.serialization в [QuestionDto].
 */
class QuizDao(
    private val sharedDatabase: SharedDatabase,
    /** Текущее время в мс эпохи. */
    internal val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    internal val zone: TimeZone = TimeZone.currentSystemDefault(),
    /** Вызывается после записи ответа. */
    private val onRecorded: () -> Unit = {},
) {
    // Payloads may carry keys absent from QuestionDto. QuestionHead in particular declares only
    // kind and criteria, so without this every head read would fail and return false.
    private val json = Json { ignoreUnknownKeys = true }

    /** Все вопросы статьи с последним ответом. */
    suspend fun byArticle(articleId: String): List<QuizItem> = sharedDatabase { db ->
        val dueBefore = Repetition.dueBefore(clock(), zone)
        // dueBefore is computed once per call, so every item in the list is judged against the
        // same boundary. Rows that do not decode or are not shown are dropped, so the list can be
        // shorter than the query result.
        db.priveraDatabaseQueries.selectQuestionsOfArticle(articleId).awaitAsList()
            .mapNotNull { row ->
                toItem(row.articleId, row.articleTitle, row.payload, row.correct, row.dueAt, dueBefore)
            }
    }

    /** Вопросы одного экзамена предмета. */
    suspend fun byExam(subjectSlug: String, exam: String): List<QuizItem> =
        sharedDatabase { db ->
            val dueBefore = Repetition.dueBefore(clock(), zone)
            db.priveraDatabaseQueries.selectQuestionsOfExam(subjectSlug, exam).awaitAsList()
                .mapNotNull { row ->
                    toItem(row.articleId, row.articleTitle, row.payload, row.correct, row.dueAt, dueBefore)
                }
        }

    /** Итоги статьи для заголовка экрана. */
    suspend fun summary(articleId: String): QuizSummary = byArticle(articleId).let { questions ->
        QuizSummary(
            total = questions.size,
            answered = questions.count { it.lastCorrect != null },
            correct = questions.count { it.lastCorrect == true },
        )
    }

    /** Итоги сразу для многих статей, запросами по 500 id. */
    suspend fun summaries(articleIds: Collection<String>): Map<String, QuizSummary> =
        sharedDatabase { db -> summaries(db, articleIds) }

    /** Задания экзаменов предмета с числом ответов, в порядке [ExamLabel.ORDER]. */
    suspend fun examTasks(subjectSlug: String): List<ExamTask> =
        sharedDatabase { db -> examTasks(db, subjectSlug) }

    /** Экзамен, на который отвечали последним, или null. */
    suspend fun lastAnsweredExam(subjectSlug: String): String? =
        sharedDatabase { db -> lastAnsweredExam(db, subjectSlug) }

    /**
     * Сколько раз с начала сегодняшнего дня (в [zone]) отвечали на задания экзамена
     * [exam]: номер задания → число ответов.
     */
    suspend fun answeredToday(subjectSlug: String, exam: String): Map<Int, Int> =
        sharedDatabase { db ->
            val since = Repetition.startOfDay(clock(), zone, 0)
            // Labels that ExamLabel.parse rejects, or that belong to another exam, are discarded.
            // Two answers on task 5 today give {5: 2}.
            db.priveraDatabaseQueries.selectExamAnsweredSince(subjectSlug, since)
                .awaitAsList()
                .mapNotNull(ExamLabel::parse)
                .filter { it.exam == exam }
                .groupingBy { it.number }
                .eachCount()
        }

    /** Ошибки предмета. */
    suspend fun mistakes(subjectSlug: String): List<QuizItem> = sharedDatabase { db ->
        val dueBefore = Repetition.dueBefore(clock(), zone)
        db.priveraDatabaseQueries.selectMistakesOfSubject(subjectSlug).awaitAsList()
            .mapNotNull { row ->
                toItem(row.articleId, row.articleTitle, row.payload, row.correct, row.dueAt, dueBefore)
            }
    }

    /** Ошибки по группам: экзаменные задания — по экзамену, остальные — по статье. */
    suspend fun mistakeGroups(subjectSlug: String): List<QuestionGroup> =
        mistakes(subjectSlug).let(::groups)

    /**
     * Очередь повторений, созревшая к границе [Repetition.dueBefore]. Флаг
     * [QuizItem.due] считается по той же границе.
     */
    suspend fun review(subjectSlug: String): List<QuizItem> = sharedDatabase { db ->
        val dueBefore = Repetition.dueBefore(clock(), zone)
        db.priveraDatabaseQueries.selectReview(subjectSlug, dueBefore).awaitAsList()
            .mapNotNull { row ->
                toItem(row.articleId, row.articleTitle, row.payload, row.correct, row.dueAt, dueBefore)
            }
    }

    /**
     * Число созревших карточек по предметам (selectReview без фильтра предмета).
     * Учитываются только карточки, которые показываются ([isShown]).
     */
    suspend fun reviewCountsBySubject(): Map<String, Int> = sharedDatabase { db ->
        db.priveraDatabaseQueries.selectReview("", Repetition.dueBefore(clock(), zone)).awaitAsList()
            .filter { isShown(it.payload) }
            .groupingBy { it.subjectSlug }
            .eachCount()
    }

    /** Очередь повторений по группам: экзаменные задания — по экзамену, остальные — по статье. */
    suspend fun reviewGroups(subjectSlug: String): List<QuestionGroup> =
        review(subjectSlug).let(::groups)

    /** Сводка предстоящих повторений предмета по срокам. */
    suspend fun reviewOutlook(subjectSlug: String): ReviewOutlook =
        sharedDatabase { db -> reviewOutlook(db, subjectSlug) }

    /** Все показываемые карточки графика повторений, не только созревшие. */
    suspend fun scheduleAll(): List<DueItem> = sharedDatabase { db ->
        db.priveraDatabaseQueries.selectScheduleAll().awaitAsList()
            .filter { isShown(it.payload) }
            .map { DueItem(it.subjectSlug, it.dueAt) }
    }

    /** Группы для ошибок и повторений: экзаменные задания — по метке экзамена в порядке
     * [ExamLabel.ORDER], остальные — по статье. */
    private fun groups(items: List<QuizItem>): List<QuestionGroup> {
        // An item whose exam string is present but does not parse goes to the article groups, not
        // the exam groups.
        val (byExam, own) = items.partition { it.question.exam?.let(ExamLabel::parse) != null }
        // Both `!!` hold because the partition kept only items whose exam parses to non-null.
        val examGroups = byExam.groupBy { ExamLabel.parse(it.question.exam!!)!! }
            .entries.sortedWith(compareBy(ExamLabel.ORDER) { it.key })
            .map { (label, questions) -> QuestionGroup(label.fullTitle, questions.size, label.raw, null) }
        // The group title comes from the first item of each article.
        val articleGroups = own.groupBy { it.articleId }
            .map { (id, list) -> QuestionGroup(list.first().articleTitle, list.size, null, id) }
            .sortedBy { it.title }
        // Exam groups always come before article groups.
        return examGroups + articleGroups
    }

    /** Записывает ответ в одной транзакции, затем вызывает [onRecorded]. */
    suspend fun record(articleId: String, questionKey: String, correct: Boolean) {
        // If the transaction throws, onRecorded is not called.
        recordInTransaction(articleId, questionKey, correct)
        onRecorded()
    }

    private suspend fun recordInTransaction(
        articleId: String,
        questionKey: String,
        correct: Boolean,
    ) {
        sharedDatabase.transaction { db ->
            val queries = db.priveraDatabaseQueries
            // The clock is read once, so the stored time is the one taken before the write.
            val now = clock()
            queries.transaction {
                recordQuestionProgress(queries, articleId, questionKey, correct, now, zone)
            }
        }
    }

    /**
     * QuestionDto и его kind; null, если payload не разбирается или вопрос не
     * показывается ([kindIfShown]).
     */
    private fun decode(payload: String): Pair<QuestionDto, QuestionKind>? {
        // Any decoding failure yields null. Callers drop that row, so a malformed payload hides
        // one question instead of failing the whole list.
        val dto = runCatching { json.decodeFromString<QuestionDto>(payload) }.getOrNull() ?: return null
        val kind = kindIfShown(dto.kind, dto.criteria.size) ?: return null
        return dto to kind
    }

    /** Показывается ли карточка; читает только kind и criteria, без полного [decode]. */
    internal fun isShown(payload: String): Boolean {
        // A malformed payload counts as not shown, so it is left out of the counts.
        val head = runCatching { json.decodeFromString<QuestionHead>(payload) }.getOrNull() ?: return false
        return kindIfShown(head.kind, head.criteria.size) != null
    }

    /** kind вопроса, или null, если его не показывать: неизвестный kind или
     * SOLUTION без критериев. */
    private fun kindIfShown(rawKind: String, criteriaCount: Int): QuestionKind? {
        val kind = QuestionKind.fromRaw(rawKind) ?: return null
        // A SOLUTION question is shown only with at least one criterion.
        if (kind == QuestionKind.SOLUTION && criteriaCount == 0) return null
        return kind
    }

    /** Чтение головы payload без полного QuestionDto — для дешёвых счётов. */
    @Serializable private class QuestionHead(
        val kind: String,
        val criteria: List<JsonElement> = emptyList(),
    )

    private fun toItem(
        articleId: String,
        articleTitle: String,
        payload: String,
        correct: Long?,
        dueAt: Long?,
        dueBefore: Long,
    ): QuizItem? {
        val (dto, kind) = decode(payload) ?: return null
        /**
         * lastCorrect is null when there is no answer, and true for any non-zero value. due
         * needs a last answer stored as exactly 1 and a dueAt strictly before dueBefore. A wrong
         * or unanswered question is never due.
         */
        return QuizItem(
            articleId = articleId,
            articleTitle = articleTitle,
            question = Question(
                key = dto.key,
                kind = kind,
                stemHtml = dto.stemHtml,
                options = dto.options,
                answers = dto.answers,
                explanationHtml = dto.explanationHtml,
                exam = dto.exam,
                criteria = dto.criteria.map { Criterion(it.points, it.html) },
            ),
            lastCorrect = correct?.let { it != 0L },
            due = correct == 1L && dueAt != null && dueAt < dueBefore,
        )
    }
}
