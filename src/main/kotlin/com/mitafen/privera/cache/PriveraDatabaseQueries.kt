/*
 * Reads and writes every table of the local SQLite store through one SQLDelight driver: catalogue,
 * articles with their formulas and questions, favourites and recent items, content packages,
 * answer progress with its review schedule, and mock exam results. Each read builds a lazy Query
 * that runs its SQL only when executed, maps each cursor row by column position, and listens on
 * the tables it reads. Each write goes through write, which runs one statement, awaits it and then
 * notifies those table listeners, so live queries re-run. The per-package deletes of formulas,
 * questions and grades find their rows through ArticleDb, so they must run before
 * deleteArticlesOfPackage.
 */
package com.mitafen.privera.cache

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.Any
import kotlin.Long
import kotlin.String
import kotlin.collections.Collection

/**
 * The class keeps no state of its own beyond the inherited driver. Writes are suspend functions
 * because the driver's result is awaited, while reads return Query objects that are safe to build
 * without touching the database.
 */
public class PriveraDatabaseQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  // --- catalogue ---

  public fun selectSubjects(): Query<SubjectDb> = Query(-1_360_713_519, arrayOf("SubjectDb"), driver,
      "PriveraDatabase.sq", "selectSubjects", """
  |SELECT slug, title, sortOrder, iconKey FROM SubjectDb
  |ORDER BY sortOrder, title
  """.trimMargin()) { cursor ->
    SubjectDb(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getString(3)!!)
  }

  /**
   * Sections of one subject only; sections with equal sortOrder are ordered by title.
   */
  public fun selectSections(subjectSlug: String): Query<SectionDb> = ParamQuery(1_657_091_640,
      arrayOf("SectionDb"), "selectSections", """
  |SELECT slug, subjectSlug, title, sortOrder FROM SectionDb
  |WHERE subjectSlug = ?
  |ORDER BY sortOrder, title
  """.trimMargin(), 1, { bindString(0, subjectSlug) }) { cursor ->
    SectionDb(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3)!!)
  }

  /**
   * DISTINCT lists each grade once, so articles graded {5, 6} and {6, 7} give 5, 6, 7. The query
   * listens on both joined tables, so a change to either re-runs it.
   */
  public fun selectGradesOfSubject(subjectSlug: String): Query<Long> = ParamQuery(1_055_582_191,
      arrayOf("ArticleGradeDb", "ArticleDb"), "selectGradesOfSubject", """
  |SELECT DISTINCT g.grade FROM ArticleGradeDb g
  |JOIN ArticleDb a ON a.id = g.articleId
  |WHERE a.subjectSlug = ?
  |ORDER BY g.grade
  """.trimMargin(), 1, { bindString(0, subjectSlug) }) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The LEFT JOIN keeps articles whose section row is missing. Their s.sortOrder is NULL, and
   * SQLite sorts NULL first in ascending order, so those articles come before every sectioned one.
   */
  public fun selectArticlesByGrade(subjectSlug: String, grade: Long): Query<ArticleDb> =
      ParamQuery(-1_399_979_655, arrayOf("ArticleDb", "ArticleGradeDb", "SectionDb"),
      "selectArticlesByGrade", """
  |SELECT $ARTICLE_COLUMNS FROM ArticleDb a
  |JOIN ArticleGradeDb g ON g.articleId = a.id
  |LEFT JOIN SectionDb s ON s.subjectSlug = a.subjectSlug AND s.slug = a.sectionSlug
  |WHERE a.subjectSlug = ? AND g.grade = ?
  |ORDER BY s.sortOrder, a.sortOrder, a.title
  """.trimMargin(), 2, {
        // Binding indexes follow the order of the placeholders: subject first, then grade.
        bindString(0, subjectSlug)
        bindLong(1, grade)
      }, ::mapArticle)

  /**
   * Filters on subject and section together, so an equal section slug under another subject never
   * matches.
   */
  public fun selectArticlesBySection(subjectSlug: String, sectionSlug: String): Query<ArticleDb> =
      ParamQuery(634_576_903, arrayOf("ArticleDb"), "selectArticlesBySection", """
  |SELECT $ARTICLE_COLUMNS FROM ArticleDb a
  |WHERE a.subjectSlug = ? AND a.sectionSlug = ?
  |ORDER BY a.sortOrder, a.title
  """.trimMargin(), 2, {
        bindString(0, subjectSlug)
        bindString(1, sectionSlug)
      }, ::mapArticle)

  /**
   * Returns the text columns of every article, with no filter and no ORDER BY, so row order is
   * whatever SQLite yields.
   */
  public fun selectSearchRows(): Query<SelectSearchRows> = Query(-2_112_535_253, arrayOf("ArticleDb"),
      driver, "PriveraDatabase.sq", "selectSearchRows", """
  |SELECT id, subjectSlug, kind, title, summary, keywords, bodyPlain FROM ArticleDb
  """.trimMargin()) { cursor ->
    SelectSearchRows(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6)!!)
  }

  // --- articles, formulas, cards ---

  public fun selectArticleById(id: String): Query<ArticleDb> = ParamQuery(304_997_790,
      arrayOf("ArticleDb"), "selectArticleById", """
  |SELECT $ARTICLE_COLUMNS FROM ArticleDb a WHERE a.id = ?
  """.trimMargin(), 1, { bindString(0, id) }, ::mapArticle)

  /**
   * Grades of one article in ascending order; the key on (articleId, grade) means each grade
   * appears at most once.
   */
  public fun selectGradesOfArticle(articleId: String): Query<Long> = ParamQuery(-2_103_877_703,
      arrayOf("ArticleGradeDb"), "selectGradesOfArticle", """
  |SELECT grade FROM ArticleGradeDb WHERE articleId = ? ORDER BY grade
  """.trimMargin(), 1, { bindString(0, articleId) }) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Formula payloads are returned as stored text, ordered by their position within the article.
   */
  public fun selectFormulasOfArticle(articleId: String): Query<String> =
      ParamQuery(-1_971_374_840, arrayOf("FormulaDb"), "selectFormulasOfArticle", """
  |SELECT payload FROM FormulaDb WHERE articleId = ? ORDER BY position
  """.trimMargin(), 1, { bindString(0, articleId) }) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The LEFT JOIN keeps questions never answered, whose correct, box and dueAt come back null;
   * that is why those three columns are read without a null check. Progress is matched by
   * questionKey, not by position.
   */
  public fun selectCardsOfArticle(articleId: String): Query<SelectCardsOfArticle> =
      ParamQuery(578_971_526, arrayOf("QuestionDb", "QuestionProgressDb"),
      "selectCardsOfArticle", """
  |SELECT q.payload, p.correct, p.box, p.dueAt FROM QuestionDb q
  |LEFT JOIN QuestionProgressDb p ON p.articleId = q.articleId AND p.questionKey = q.questionKey
  |WHERE q.articleId = ?
  |ORDER BY q.position
  """.trimMargin(), 1, { bindString(0, articleId) }) { cursor ->
    SelectCardsOfArticle(cursor.getString(0)!!, cursor.getLong(1), cursor.getLong(2), cursor.getLong(3))
  }

  // --- favourites and recent ---

  public fun selectFavorites(): Query<ArticleDb> = Query(-1_276_275_827, arrayOf("ArticleDb", "FavoriteDb"),
      driver, "PriveraDatabase.sq", "selectFavorites", """
  |SELECT $ARTICLE_COLUMNS FROM FavoriteDb f
  |JOIN ArticleDb a ON a.id = f.articleId
  |ORDER BY f.addedAt DESC
  """.trimMargin(), ::mapArticle)

  /**
   * Newest first. SQLite treats a negative LIMIT as no limit, so a negative value returns every
   * recent row.
   */
  public fun selectRecent(limit: Long): Query<ArticleDb> = ParamQuery(-384_460_571,
      arrayOf("ArticleDb", "RecentDb"), "selectRecent", """
  |SELECT $ARTICLE_COLUMNS FROM RecentDb r
  |JOIN ArticleDb a ON a.id = r.articleId
  |ORDER BY r.openedAt DESC
  |LIMIT ?
  """.trimMargin(), 1, { bindLong(0, limit) }, ::mapArticle)

  /**
   * articleId is the primary key of FavoriteDb, so the count is only ever 0 or 1.
   */
  public fun isFavorite(articleId: String): Query<Long> = ParamQuery(-419_818_796, arrayOf("FavoriteDb"),
      "isFavorite", """
  |SELECT count(*) FROM FavoriteDb WHERE articleId = ?
  """.trimMargin(), 1, { bindString(0, articleId) }) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * INSERT OR REPLACE turns re-adding an existing favourite into an update of addedAt, which moves
   * it to the top of selectFavorites.
   */
  public suspend fun addFavorite(articleId: String, addedAt: Long): Long = write(553_849_135, """
  |INSERT OR REPLACE INTO FavoriteDb(articleId, addedAt) VALUES (?, ?)
  """.trimMargin(), 2, arrayOf("FavoriteDb")) {
    bindString(0, articleId)
    bindLong(1, addedAt)
  }

  /**
   * Deleting an article that is not a favourite affects no rows and raises no error. This touches
   * only FavoriteDb; the removal record is kept separately by markFavoriteRemoved.
   */
  public suspend fun removeFavorite(articleId: String): Long = write(-786_801_362, """
  |DELETE FROM FavoriteDb WHERE articleId = ?
  """.trimMargin(), 1, arrayOf("FavoriteDb")) {
    bindString(0, articleId)
  }

  /**
   * Keeps one removal time per article in its own table; a later removal of the same article
   * overwrites the earlier time.
   */
  public suspend fun markFavoriteRemoved(articleId: String, removedAt: Long): Long =
      write(97_216_105, """
  |INSERT OR REPLACE INTO FavoriteRemovedDb(articleId, removedAt) VALUES (?, ?)
  """.trimMargin(), 2, arrayOf("FavoriteRemovedDb")) {
    bindString(0, articleId)
    bindLong(1, removedAt)
  }

  /**
   * Drops the removal record of one article; FavoriteDb itself is not changed.
   */
  public suspend fun clearFavoriteRemoved(articleId: String): Long = write(-1_248_744_059, """
  |DELETE FROM FavoriteRemovedDb WHERE articleId = ?
  """.trimMargin(), 1, arrayOf("FavoriteRemovedDb")) {
    bindString(0, articleId)
  }

  /**
   * Upserts by articleId, so reopening an article refreshes its openedAt instead of adding a row.
   * The table is not bounded here; trimRecent does that.
   */
  public suspend fun touchRecent(articleId: String, openedAt: Long): Long = write(2_121_990_732, """
  |INSERT OR REPLACE INTO RecentDb(articleId, openedAt) VALUES (?, ?)
  """.trimMargin(), 2, arrayOf("RecentDb")) {
    bindString(0, articleId)
    bindLong(1, openedAt)
  }

  /**
   * Keeps only the limit newest rows: with 25 rows and limit 20, the 5 oldest are deleted. A limit
   * of 0 empties the table. Rows with equal openedAt at the cut are kept or dropped in no set
   * order.
   */
  public suspend fun trimRecent(limit: Long): Long = write(1_114_580_747, """
  |DELETE FROM RecentDb WHERE articleId NOT IN (
  |  SELECT articleId FROM RecentDb ORDER BY openedAt DESC LIMIT ?
  |)
  """.trimMargin(), 1, arrayOf("RecentDb")) {
    bindLong(0, limit)
  }

  // --- content packages ---

  public fun selectPackageById(id: String): Query<ContentPackageDb> = ParamQuery(395_715_822,
      arrayOf("ContentPackageDb"), "selectPackageById", """
  |SELECT id, subjectSlug, version, checksum, source, installedAt FROM ContentPackageDb WHERE id = ?
  """.trimMargin(), 1, { bindString(0, id) }) { cursor ->
    ContentPackageDb(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!,
        cursor.getString(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!)
  }

  /** Solution questions of the package that came without their criteria. */
  public fun hasStrippedSolutionsOfPackage(packageId: String): Query<Long> =
      ParamQuery(1_781_553_752, arrayOf("QuestionDb", "ArticleDb"),
      "hasStrippedSolutionsOfPackage", """
  |SELECT count(*) FROM QuestionDb q
  |JOIN ArticleDb a ON a.id = q.articleId
  |WHERE a.packageId = ?
  |  AND json_extract(q.payload, '$.kind') = 'solution'
  |  AND coalesce(json_array_length(q.payload, '$.criteria'), 0) = 0
  """.trimMargin(), 1, { bindString(0, packageId) }) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Scalar subqueries always yield exactly one row. Counts are 0 on empty tables, and max() over
   * no downloaded package is NULL, which is why the third column is read without a null check.
   */
  public fun contentSummary(): Query<ContentSummary> = Query(-1_745_503_269,
      arrayOf("SubjectDb", "ArticleDb", "ContentPackageDb"), driver, "PriveraDatabase.sq", "contentSummary", """
  |SELECT (SELECT count(*) FROM SubjectDb),
  |       (SELECT count(*) FROM ArticleDb),
  |       (SELECT max(installedAt) FROM ContentPackageDb WHERE source = 'DOWNLOADED')
  """.trimMargin()) { cursor ->
    ContentSummary(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2))
  }

  /**
   * The since bound is inclusive. IN lists a subject once even when several of its packages match.
   */
  public fun selectSubjectTitlesDownloadedSince(since: Long): Query<String> =
      ParamQuery(1_105_953_526, arrayOf("ContentPackageDb", "SubjectDb"),
      "selectSubjectTitlesDownloadedSince", """
  |SELECT s.title FROM SubjectDb s
  |WHERE s.slug IN (
  |  SELECT subjectSlug FROM ContentPackageDb WHERE source = 'DOWNLOADED' AND installedAt >= ?
  |)
  |ORDER BY s.sortOrder
  """.trimMargin(), 1, { bindLong(0, since) }) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Each package id is bound as its own placeholder, so the SQL text changes with the size of the
   * collection.
   */
  public fun selectSubjectTitlesOfPackages(ids: Collection<String>): Query<String> =
      ListQuery(arrayOf("ContentPackageDb", "SubjectDb"), "selectSubjectTitlesOfPackages", ids) { idsIndexes ->
    """
    |SELECT s.title FROM SubjectDb s
    |WHERE s.slug IN (SELECT subjectSlug FROM ContentPackageDb WHERE id IN $idsIndexes)
    |ORDER BY s.sortOrder
    """.trimMargin()
  }.map { cursor -> cursor.getString(0)!! }

  /**
   * Rows are found through ArticleDb.packageId, so this must run while the package's articles
   * still exist. Only FormulaDb listeners are notified.
   */
  public suspend fun deleteFormulasOfPackage(packageId: String): Long = write(1_357_373_321, """
  |DELETE FROM FormulaDb WHERE articleId IN (SELECT id FROM ArticleDb WHERE packageId = ?)
  """.trimMargin(), 1, arrayOf("FormulaDb")) {
    bindString(0, packageId)
  }

  /**
   * Same lookup through ArticleDb as the formula delete, so it too must precede
   * deleteArticlesOfPackage.
   */
  public suspend fun deleteQuestionsOfPackage(packageId: String): Long = write(223_398_427, """
  |DELETE FROM QuestionDb WHERE articleId IN (SELECT id FROM ArticleDb WHERE packageId = ?)
  """.trimMargin(), 1, arrayOf("QuestionDb")) {
    bindString(0, packageId)
  }

  /**
   * Same lookup through ArticleDb; it removes the grade rows before their articles disappear.
   */
  public suspend fun deleteArticleGradesOfPackage(packageId: String): Long =
      write(1_927_647_350, """
  |DELETE FROM ArticleGradeDb WHERE articleId IN (SELECT id FROM ArticleDb WHERE packageId = ?)
  """.trimMargin(), 1, arrayOf("ArticleGradeDb")) {
    bindString(0, packageId)
  }

  /**
   * Run last among the package deletes, since the other three depend on these rows to find their
   * targets.
   */
  public suspend fun deleteArticlesOfPackage(packageId: String): Long = write(484_976_409, """
  |DELETE FROM ArticleDb WHERE packageId = ?
  """.trimMargin(), 1, arrayOf("ArticleDb")) {
    bindString(0, packageId)
  }

  /**
   * Upsert keyed by slug; an existing subject gets its title, order and icon overwritten.
   */
  public suspend fun upsertSubject(
    slug: String,
    title: String,
    sortOrder: Long,
    iconKey: String,
  ): Long = write(2_108_743_759, """
  |INSERT OR REPLACE INTO SubjectDb(slug, title, sortOrder, iconKey) VALUES (?, ?, ?, ?)
  """.trimMargin(), 4, arrayOf("SubjectDb")) {
    bindString(0, slug)
    bindString(1, title)
    bindLong(2, sortOrder)
    bindString(3, iconKey)
  }

  /**
   * The key is (subjectSlug, slug), so the same section slug can exist under two subjects.
   */
  public suspend fun upsertSection(
    slug: String,
    subjectSlug: String,
    title: String,
    sortOrder: Long,
  ): Long = write(1_651_902_984, """
  |INSERT OR REPLACE INTO SectionDb(slug, subjectSlug, title, sortOrder) VALUES (?, ?, ?, ?)
  """.trimMargin(), 4, arrayOf("SectionDb")) {
    bindString(0, slug)
    bindString(1, subjectSlug)
    bindString(2, title)
    bindLong(3, sortOrder)
  }

  /**
   * The subject and section parameters fill the subjectSlug and sectionSlug columns. On a
   * duplicate id SQLite's REPLACE deletes the old row and inserts the new one; grades, formulas
   * and questions live in other tables and stay untouched.
   */
  public suspend fun insertArticle(
    id: String,
    subject: String,
    section: String,
    kind: String,
    title: String,
    summary: String,
    keywords: String,
    bodyHtml: String,
    bodyPlain: String,
    sortOrder: Long,
    packageId: String,
  ): Long = write(-2_083_012_785, """
  |INSERT OR REPLACE INTO ArticleDb(id, subjectSlug, sectionSlug, kind, title, summary, keywords,
  |    bodyHtml, bodyPlain, sortOrder, packageId)
  |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 11, arrayOf("ArticleDb")) {
    bindString(0, id)
    bindString(1, subject)
    bindString(2, section)
    bindString(3, kind)
    bindString(4, title)
    bindString(5, summary)
    bindString(6, keywords)
    bindString(7, bodyHtml)
    bindString(8, bodyPlain)
    bindLong(9, sortOrder)
    bindString(10, packageId)
  }

  /**
   * OR IGNORE makes inserting an existing (articleId, grade) pair a no-op rather than an error.
   */
  public suspend fun insertArticleGrade(articleId: String, grade: Long): Long = write(-1_022_080_568, """
  |INSERT OR IGNORE INTO ArticleGradeDb(articleId, grade) VALUES (?, ?)
  """.trimMargin(), 2, arrayOf("ArticleGradeDb")) {
    bindString(0, articleId)
    bindLong(1, grade)
  }

  /**
   * Keyed by (articleId, position), so a second formula at the same position overwrites the
   * payload.
   */
  public suspend fun insertFormula(
    articleId: String,
    position: Long,
    payload: String,
  ): Long = write(-2_028_059_713, """
  |INSERT OR REPLACE INTO FormulaDb(articleId, position, payload) VALUES (?, ?, ?)
  """.trimMargin(), 3, arrayOf("FormulaDb")) {
    bindString(0, articleId)
    bindLong(1, position)
    bindString(2, payload)
  }

  /**
   * Keyed by (articleId, position), while progress rows are keyed by questionKey, so answers
   * follow the key, not the slot.
   */
  public suspend fun insertQuestion(
    articleId: String,
    position: Long,
    questionKey: String,
    exam: String?,
    payload: String,
  ): Long = write(-85_879_635, """
  |INSERT OR REPLACE INTO QuestionDb(articleId, position, questionKey, exam, payload) VALUES (?, ?, ?, ?, ?)
  """.trimMargin(), 5, arrayOf("QuestionDb")) {
    bindString(0, articleId)
    bindLong(1, position)
    bindString(2, questionKey)
    // exam is nullable, and a null binds as SQL NULL; such questions are left out of every query
    // that requires q.exam IS NOT NULL.
    bindString(3, exam)
    bindString(4, payload)
  }

  /**
   * Upsert keyed by id; reinstalling a package overwrites its version, checksum, source and
   * install time.
   */
  public suspend fun upsertPackage(
    id: String,
    subjectSlug: String,
    version: Long,
    checksum: String,
    source: String,
    installedAt: Long,
  ): Long = write(-1_125_400_727, """
  |INSERT OR REPLACE INTO ContentPackageDb(id, subjectSlug, version, checksum, source, installedAt)
  |VALUES (?, ?, ?, ?, ?, ?)
  """.trimMargin(), 6, arrayOf("ContentPackageDb")) {
    bindString(0, id)
    bindString(1, subjectSlug)
    bindLong(2, version)
    bindString(3, checksum)
    bindString(4, source)
    bindLong(5, installedAt)
  }

  // --- questions and answers ---

  public fun selectQuestionsOfArticle(articleId: String): Query<SelectQuestionsOfArticle> =
      ParamQuery(-2_129_117_220, QUESTION_TABLES, "selectQuestionsOfArticle", """
  |SELECT q.articleId, a.title, q.payload, p.correct, p.dueAt $QUESTION_JOIN
  |WHERE q.articleId = ?
  |ORDER BY q.position
  """.trimMargin(), 1, { bindString(0, articleId) }) { cursor ->
    SelectQuestionsOfArticle(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getLong(3), cursor.getLong(4))
  }

  /** Questions of one exam task, such as "ОГЭ 12", in one subject. */
  public fun selectQuestionsOfExam(subjectSlug: String, exam: String): Query<SelectQuestionsOfExam> =
      ParamQuery(-423_518_471, QUESTION_TABLES, "selectQuestionsOfExam", """
  |SELECT q.articleId, a.title, q.payload, p.correct, p.dueAt $QUESTION_JOIN
  |WHERE a.subjectSlug = ? AND q.exam = ?
  |ORDER BY a.sortOrder, q.articleId, q.position
  """.trimMargin(), 2, {
        bindString(0, subjectSlug)
        bindString(1, exam)
      }) { cursor ->
    SelectQuestionsOfExam(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getLong(3), cursor.getLong(4))
  }

  /** Questions whose last answer was wrong. */
  public fun selectMistakesOfSubject(subjectSlug: String): Query<SelectMistakesOfSubject> =
      ParamQuery(1_654_336_822, QUESTION_TABLES, "selectMistakesOfSubject", """
  |SELECT q.articleId, a.title, q.payload, p.correct, p.dueAt $ANSWERED_JOIN
  |WHERE a.subjectSlug = ? AND p.correct = 0
  |ORDER BY p.answeredAt DESC
  """.trimMargin(), 1, { bindString(0, subjectSlug) }) { cursor ->
    SelectMistakesOfSubject(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getLong(3)!!, cursor.getLong(4)!!)
  }

  /** Correctly answered questions due before [dueBefore]; an empty [subjectSlug] means all subjects. */
  public fun selectReview(subjectSlug: String, dueBefore: Long): Query<SelectReview> =
      ParamQuery(-383_890_974, QUESTION_TABLES, "selectReview", """
  |SELECT q.articleId, a.subjectSlug, a.title, q.payload, p.correct, p.dueAt $ANSWERED_JOIN
  |WHERE (? = '' OR a.subjectSlug = ?) AND p.correct = 1 AND p.dueAt < ?
  |ORDER BY p.dueAt, q.articleId, q.position
  """.trimMargin(), 3, {
        // The subject is bound twice because the WHERE clause has two placeholders; an empty
        // string makes the first test true, so every subject matches.
        bindString(0, subjectSlug)
        bindString(1, subjectSlug)
        // The due bound is strict: a question due exactly at dueBefore is not returned.
        bindLong(2, dueBefore)
      }) { cursor ->
    SelectReview(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getString(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!)
  }

  /** Every scheduled review (last answer correct), due or not. */
  public fun selectScheduleAll(): Query<SelectScheduleAll> = Query(-336_689_344, QUESTION_TABLES,
      driver, "PriveraDatabase.sq", "selectScheduleAll", """
  |SELECT a.subjectSlug, p.dueAt, q.payload $ANSWERED_JOIN
  |WHERE p.correct = 1
  |ORDER BY p.dueAt
  """.trimMargin()) { cursor ->
    SelectScheduleAll(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!)
  }

  public fun selectScheduleOfSubject(subjectSlug: String): Query<SelectScheduleOfSubject> =
      ParamQuery(-1_284_175_436, QUESTION_TABLES, "selectScheduleOfSubject", """
  |SELECT p.dueAt, q.payload $ANSWERED_JOIN
  |WHERE a.subjectSlug = ? AND p.correct = 1
  |ORDER BY p.dueAt
  """.trimMargin(), 1, { bindString(0, subjectSlug) }) { cursor ->
    SelectScheduleOfSubject(cursor.getLong(0)!!, cursor.getString(1)!!)
  }

  /** Exam labels of the questions answered at or after [since]. */
  public fun selectExamAnsweredSince(subjectSlug: String, since: Long): Query<String> =
      ParamQuery(159_360_436, QUESTION_TABLES, "selectExamAnsweredSince", """
  |SELECT q.exam $ANSWERED_JOIN
  |WHERE a.subjectSlug = ? AND p.answeredAt >= ? AND q.exam IS NOT NULL
  """.trimMargin(), 2, {
        // The since bound is inclusive, and unlabelled questions are skipped. A label appears once
        // per answered question, so duplicates are expected.
        bindString(0, subjectSlug)
        bindLong(1, since)
      }) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The LEFT JOIN returns unanswered questions too, with correct as null. Rows are grouped by
   * article and then ordered by position.
   */
  public fun selectQuestionResultsOfArticles(articleIds: Collection<String>):
      Query<SelectQuestionResultsOfArticles> = ListQuery(QUESTION_TABLES, "selectQuestionResultsOfArticles",
      articleIds) { articleIdsIndexes ->
    """
    |SELECT q.articleId, q.payload, p.correct FROM QuestionDb q
    |LEFT JOIN QuestionProgressDb p ON p.articleId = q.articleId AND p.questionKey = q.questionKey
    |WHERE q.articleId IN $articleIdsIndexes
    |ORDER BY q.articleId, q.position
    """.trimMargin()
  }.map { cursor ->
    SelectQuestionResultsOfArticles(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2))
  }

  /**
   * One row per labelled question with its last result, or null if never answered; there is no
   * ORDER BY.
   */
  public fun selectExamProgressOfSubject(subjectSlug: String): Query<SelectExamProgressOfSubject> =
      ParamQuery(993_091_967, QUESTION_TABLES, "selectExamProgressOfSubject", """
  |SELECT q.exam, p.correct $QUESTION_JOIN
  |WHERE a.subjectSlug = ? AND q.exam IS NOT NULL
  """.trimMargin(), 1, { bindString(0, subjectSlug) }) { cursor ->
    SelectExamProgressOfSubject(cursor.getString(0)!!, cursor.getLong(1))
  }

  /**
   * Yields at most one row; the result is empty when no labelled question of the subject has been
   * answered.
   */
  public fun selectLastAnsweredExamOfSubject(subjectSlug: String): Query<String> =
      ParamQuery(1_370_802_265, QUESTION_TABLES, "selectLastAnsweredExamOfSubject", """
  |SELECT q.exam $ANSWERED_JOIN
  |WHERE a.subjectSlug = ? AND q.exam IS NOT NULL
  |ORDER BY p.answeredAt DESC
  |LIMIT 1
  """.trimMargin(), 1, { bindString(0, subjectSlug) }) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The key is (articleId, questionKey), so the result has zero or one row.
   */
  public fun selectQuestionSchedule(articleId: String, questionKey: String): Query<SelectQuestionSchedule> =
      ParamQuery(476_912_295, arrayOf("QuestionProgressDb"), "selectQuestionSchedule", """
  |SELECT box, dueAt FROM QuestionProgressDb WHERE articleId = ? AND questionKey = ?
  """.trimMargin(), 2, {
        bindString(0, articleId)
        bindString(1, questionKey)
      }) { cursor ->
    SelectQuestionSchedule(cursor.getLong(0)!!, cursor.getLong(1)!!)
  }

  /**
   * Replaces the whole progress row, so box and dueAt must be passed on every answer; nothing here
   * derives them. Queries built on QUESTION_TABLES also listen on QuestionProgressDb, so they
   * refresh after this write.
   */
  public suspend fun upsertQuestionProgress(
    articleId: String,
    questionKey: String,
    correct: Long,
    answeredAt: Long,
    box: Long,
    dueAt: Long,
  ): Long = write(2_079_484_016, """
  |INSERT OR REPLACE INTO QuestionProgressDb(articleId, questionKey, correct, answeredAt, box, dueAt)
  |VALUES (?, ?, ?, ?, ?, ?)
  """.trimMargin(), 6, arrayOf("QuestionProgressDb")) {
    bindString(0, articleId)
    bindString(1, questionKey)
    bindLong(2, correct)
    bindLong(3, answeredAt)
    bindLong(4, box)
    bindLong(5, dueAt)
  }

  // --- whole tables, for sync ---

  public fun selectAllProgress(): Query<QuestionProgressDb> = Query(-1_339_940_188,
      arrayOf("QuestionProgressDb"), driver, "PriveraDatabase.sq", "selectAllProgress", """
  |SELECT articleId, questionKey, correct, answeredAt, box, dueAt FROM QuestionProgressDb
  """.trimMargin()) { cursor ->
    QuestionProgressDb(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!,
        cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!)
  }

  /**
   * Raw favourite rows for sync, without joining to ArticleDb, so rows whose article is gone are
   * still returned.
   */
  public fun selectAllFavoriteRows(): Query<FavoriteDb> = Query(-1_409_491_316, arrayOf("FavoriteDb"),
      driver, "PriveraDatabase.sq", "selectAllFavoriteRows", """
  |SELECT articleId, addedAt FROM FavoriteDb
  """.trimMargin()) { cursor ->
    FavoriteDb(cursor.getString(0)!!, cursor.getLong(1)!!)
  }

  /**
   * Every removal record, unordered.
   */
  public fun selectAllFavoriteRemoved(): Query<FavoriteRemovedDb> = Query(1_443_928_781,
      arrayOf("FavoriteRemovedDb"), driver, "PriveraDatabase.sq", "selectAllFavoriteRemoved", """
  |SELECT articleId, removedAt FROM FavoriteRemovedDb
  """.trimMargin()) { cursor ->
    FavoriteRemovedDb(cursor.getString(0)!!, cursor.getLong(1)!!)
  }

  /**
   * Raw recent rows, unordered and without joining to ArticleDb.
   */
  public fun selectAllRecentRows(): Query<RecentDb> = Query(1_121_170_827, arrayOf("RecentDb"),
      driver, "PriveraDatabase.sq", "selectAllRecentRows", """
  |SELECT articleId, openedAt FROM RecentDb
  """.trimMargin()) { cursor ->
    RecentDb(cursor.getString(0)!!, cursor.getLong(1)!!)
  }

  /**
   * Every mock exam result, unordered, mapped by mapVariant.
   */
  public fun selectAllVariantResults(): Query<VariantResultDb> = Query(33_292_008,
      arrayOf("VariantResultDb"), driver, "PriveraDatabase.sq", "selectAllVariantResults", """
  |SELECT $VARIANT_COLUMNS FROM VariantResultDb
  """.trimMargin(), ::mapVariant)

  // --- mock exam results ---

  /** Results of one exam, newest first. */
  public fun selectVariantResults(subject: String, exam: String): Query<VariantResultDb> =
      ParamQuery(-1_326_302_149, arrayOf("VariantResultDb"), "selectVariantResults", """
  |SELECT $VARIANT_COLUMNS FROM VariantResultDb
  |WHERE subject = ? AND exam = ?
  |ORDER BY finishedAt DESC
  """.trimMargin(), 2, {
        bindString(0, subject)
        bindString(1, exam)
      }, ::mapVariant)

  /**
   * OR IGNORE keeps the stored result when another has the same subject, exam and finishedAt; the
   * new one is dropped.
   */
  public suspend fun insertVariantResult(
    subject: String,
    exam: String,
    finishedAt: Long,
    startedAt: Long,
    points: Long,
    max: Long,
    tasks: String,
  ): Long = write(1_449_957_531, """
  |INSERT OR IGNORE INTO VariantResultDb(subject, exam, finishedAt, startedAt, points, max, tasks)
  |VALUES (?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 7, arrayOf("VariantResultDb")) {
    bindVariant(subject, exam, finishedAt, startedAt, points, max, tasks)
  }

  /**
   * Same columns as insertVariantResult, but a result with the same key overwrites the stored one
   * instead of being dropped.
   */
  public suspend fun replaceVariantResult(
    subject: String,
    exam: String,
    finishedAt: Long,
    startedAt: Long,
    points: Long,
    max: Long,
    tasks: String,
  ): Long = write(-1_676_697_828, """
  |INSERT OR REPLACE INTO VariantResultDb(subject, exam, finishedAt, startedAt, points, max, tasks)
  |VALUES (?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 7, arrayOf("VariantResultDb")) {
    bindVariant(subject, exam, finishedAt, startedAt, points, max, tasks)
  }

  // --- plumbing ---

  private fun app.cash.sqldelight.db.SqlPreparedStatement.bindVariant(
    subject: String,
    exam: String,
    finishedAt: Long,
    startedAt: Long,
    points: Long,
    max: Long,
    tasks: String,
  ) {
    // The indexes follow the column list shared by both variant inserts and VARIANT_COLUMNS;
    // changing one order means changing all three.
    bindString(0, subject)
    bindString(1, exam)
    bindLong(2, finishedAt)
    bindLong(3, startedAt)
    bindLong(4, points)
    bindLong(5, max)
    bindString(6, tasks)
  }

  /**
   * Reads by position, so the order must match ARTICLE_COLUMNS exactly; every column is declared
   * NOT NULL, so each value is expected to be present.
   */
  private fun mapArticle(cursor: SqlCursor): ArticleDb = ArticleDb(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!,
    cursor.getString(4)!!,
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7)!!,
    cursor.getString(8)!!,
    cursor.getLong(9)!!,
    cursor.getString(10)!!,
  )

  /**
   * Positions follow VARIANT_COLUMNS.
   */
  private fun mapVariant(cursor: SqlCursor): VariantResultDb = VariantResultDb(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getLong(2)!!,
    cursor.getLong(3)!!,
    cursor.getLong(4)!!,
    cursor.getLong(5)!!,
    cursor.getString(6)!!,
  )

  /** Runs one statement and tells the listeners of [tables]. */
  private suspend fun write(
    identifier: Int,
    sql: String,
    parameters: Int,
    tables: Array<String>,
    binders: app.cash.sqldelight.db.SqlPreparedStatement.() -> Unit,
  ): Long {
    // Awaiting first makes listeners re-query only after the change has been applied.
    val result = driver.execute(identifier, sql, parameters, binders).await()
    // Inside a transaction, SQLDelight queues these notifications until the transaction finishes
    // rather than sending them at once.
    notifyQueries(identifier) { emit ->
      tables.forEach(emit)
    }
    return result
  }

  /**
   * Fixed SQL with a stable identifier lets the driver reuse the prepared statement; binders run
   * again on every execution with the arguments captured when the query was built.
   */
  private inner class ParamQuery<out T : Any>(
    private val identifier: Int,
    private val tables: Array<String>,
    private val label: String,
    private val sql: String,
    private val parameters: Int,
    private val binders: app.cash.sqldelight.db.SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers one listener on every table the SQL reads, so a write to any of them re-runs the
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    /**
     * Each execution goes back to the database; no result is cached in the query object.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier, sql, mapper, parameters, binders)

    override fun toString(): String = "PriveraDatabase.sq:$label"
  }

  /** A query with an `IN (...)` list: its SQL depends on the list size, so it has no identifier. */
  private inner class ListQuery(
    private val tables: Array<String>,
    private val label: String,
    private val values: Collection<String>,
    private val sql: (String) -> String,
  ) {
    /**
     * Builds a fresh Query per call; the listener tables are the same as for every other query.
     */
    fun <T : Any> map(mapper: (SqlCursor) -> T): Query<T> = object : Query<T>(mapper) {
      override fun addListener(listener: Query.Listener) {
        driver.addListener(*tables, listener = listener)
      }

      override fun removeListener(listener: Query.Listener) {
        driver.removeListener(*tables, listener = listener)
      }

      // For three values, createArguments(3) yields "(?, ?, ?)", and the values are bound at
      // indexes 0 to 2.
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(null, sql(createArguments(count = values.size)), mapper, values.size) {
            // Binding follows the collection's iteration order, which only needs to match the
            // placeholder count, not any order in the SQL.
            values.forEachIndexed { index, value ->
              bindString(index, value)
            }
          }

      override fun toString(): String = "PriveraDatabase.sq:$label"
    }
  }

  private companion object {
    /**
     * Every column carries the a. prefix, so each query using it must alias ArticleDb as a. The
     * order matches mapArticle.
     */
    const val ARTICLE_COLUMNS: String =
        "a.id, a.subjectSlug, a.sectionSlug, a.kind, a.title, a.summary, a.keywords, a.bodyHtml, " +
            "a.bodyPlain, a.sortOrder, a.packageId"

    /**
     * Unprefixed, so it only fits queries that read VariantResultDb without a join.
     */
    const val VARIANT_COLUMNS: String = "subject, exam, finishedAt, startedAt, points, max, tasks"

    /** Every question of an article with its last answer, if any. */
    const val QUESTION_JOIN: String = "FROM QuestionDb q JOIN ArticleDb a ON a.id = q.articleId " +
        "LEFT JOIN QuestionProgressDb p ON p.articleId = q.articleId AND p.questionKey = q.questionKey"

    /** Only the answered questions. */
    const val ANSWERED_JOIN: String = "FROM QuestionDb q JOIN ArticleDb a ON a.id = q.articleId " +
        "JOIN QuestionProgressDb p ON p.articleId = q.articleId AND p.questionKey = q.questionKey"

    /**
     * An array cannot be const, so one shared instance is handed to every question query as its
     * listener table list.
     */
    val QUESTION_TABLES: Array<String> = arrayOf("QuestionDb", "ArticleDb", "QuestionProgressDb")
  }
}
