/*
 * Defines the database object for the app's SQLite cache on top of an SQLDelight driver, along
 * with its schema at version 6. `create` builds every table and index directly in its latest
 * shape. `migrate` upgrades older files by running the version steps in `migrateInternal`, and
 * runs caller-supplied callbacks between them. Both run their statements one by one, awaiting
 * each. The two `KClass<PriveraDatabase>` extensions at the end expose the schema and the
 * constructor without naming the internal class.
 */
package com.mitafen.privera.cache.app

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.mitafen.privera.cache.PriveraDatabase
import com.mitafen.privera.cache.PriveraDatabaseQueries
import kotlin.reflect.KClass

/**
 * Transactions come from `SuspendingTransacterImpl`, which is built on the same driver as the
 * queries below, so statements and transactions all go through one connection source.
 */
internal class PriveraDatabaseImpl(
    driver: SqlDriver,
) : SuspendingTransacterImpl(driver), PriveraDatabase {
  /**
   * Built once per database instance and shared by every caller of this property.
   */
  override val priveraDatabaseQueries: PriveraDatabaseQueries =
      PriveraDatabaseQueries(
          driver,
      )

  /**
   * Describes the database through its version, a way to create it from scratch, and a way to
   * upgrade it from any older version.
   */
  public object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {
    // Must equal the highest boundary handled in `migrateInternal`. The last step there runs when
    // `newVersion > 5`, which brings a file to 6. A new step needs this number raised with it.
    override val version: Long
      get() = 6

    // Builds the final shape without going through the migration steps, so each table here must
    // match what the steps produce. `IF NOT EXISTS` makes a repeated call skip tables that already
    // exist, but it does not reshape them.
    override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS SubjectDb (
          |    slug TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    sortOrder INTEGER NOT NULL,
          |    iconKey TEXT NOT NULL
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS SectionDb (
          |    slug TEXT NOT NULL,
          |    subjectSlug TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    sortOrder INTEGER NOT NULL,
          |    PRIMARY KEY (subjectSlug, slug)
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ArticleDb (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    subjectSlug TEXT NOT NULL,
          |    sectionSlug TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    summary TEXT NOT NULL,
          |    keywords TEXT NOT NULL,
          |    bodyHtml TEXT NOT NULL,
          |    bodyPlain TEXT NOT NULL,
          |    sortOrder INTEGER NOT NULL,
          |    packageId TEXT NOT NULL
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS FormulaDb (
          |    articleId TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    payload TEXT NOT NULL,
          |    PRIMARY KEY (articleId, position)
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS QuestionDb (
          |    articleId TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    questionKey TEXT NOT NULL,
          |    exam TEXT,
          |    payload TEXT NOT NULL,
          |    PRIMARY KEY (articleId, position)
          |)
          """.trimMargin(), 0).await()
      // The `DEFAULT 0` on `box` and `dueAt` matches the `ALTER TABLE` in the 3→4 step. This keeps
      // freshly created and migrated tables alike for rows inserted without these columns.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS QuestionProgressDb (
          |    articleId TEXT NOT NULL,
          |    questionKey TEXT NOT NULL,
          |    correct INTEGER NOT NULL,
          |    answeredAt INTEGER NOT NULL,
          |    -- Коробка Лейтнера (0 — ошибка) и срок повтора, см. core/quiz/Repetition.
          |    box INTEGER NOT NULL DEFAULT 0,
          |    dueAt INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (articleId, questionKey)
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ArticleGradeDb (
          |    articleId TEXT NOT NULL,
          |    grade INTEGER NOT NULL,
          |    PRIMARY KEY (articleId, grade)
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS FavoriteDb (
          |    articleId TEXT NOT NULL PRIMARY KEY,
          |    addedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS RecentDb (
          |    articleId TEXT NOT NULL PRIMARY KEY,
          |    openedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS FavoriteRemovedDb (
          |    articleId TEXT NOT NULL PRIMARY KEY,
          |    removedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS VariantResultDb (
          |    subject TEXT NOT NULL,
          |    exam TEXT NOT NULL,
          |    finishedAt INTEGER NOT NULL,
          |    startedAt INTEGER NOT NULL,
          |    points INTEGER NOT NULL,
          |    max INTEGER NOT NULL,
          |    tasks TEXT NOT NULL,
          |    PRIMARY KEY (subject, exam, finishedAt)
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ContentPackageDb (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    subjectSlug TEXT NOT NULL,
          |    version INTEGER NOT NULL,
          |    checksum TEXT NOT NULL,
          |    source TEXT NOT NULL,
          |    installedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0).await()
      // Indexes are created only after the tables they refer to exist.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_article_subject ON ArticleDb(subjectSlug)", 0).await()
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_article_section ON ArticleDb(subjectSlug, sectionSlug)", 0).await()
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_article_package ON ArticleDb(packageId)", 0).await()
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_grade ON ArticleGradeDb(grade)", 0).await()
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_question_exam ON QuestionDb(exam)", 0).await()
    }

    // Each block runs when the range from `oldVersion` to `newVersion` crosses its boundary, and
    // the blocks always run in ascending order. For example, old 2 and new 5 runs the blocks for
    // 2→3, 3→4 and 4→5. It skips 1→2 because 2 <= 1 is false, and skips 5→6 because 5 > 5 is
    // false.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // The 1→2 step adds only `FormulaDb`.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS FormulaDb (
            |    articleId TEXT NOT NULL,
            |    position INTEGER NOT NULL,
            |    payload TEXT NOT NULL,
            |    PRIMARY KEY (articleId, position)
            |)
            """.trimMargin(), 0).await()
      }
      // `QuestionProgressDb` is created here without `box` and `dueAt`. The next step adds those
      // columns, so this step has to run before it.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS QuestionDb (
            |    articleId TEXT NOT NULL,
            |    position INTEGER NOT NULL,
            |    questionKey TEXT NOT NULL,
            |    exam TEXT,
            |    payload TEXT NOT NULL,
            |    PRIMARY KEY (articleId, position)
            |)
            """.trimMargin(), 0).await()
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS QuestionProgressDb (
            |    articleId TEXT NOT NULL,
            |    questionKey TEXT NOT NULL,
            |    correct INTEGER NOT NULL,
            |    answeredAt INTEGER NOT NULL,
            |    PRIMARY KEY (articleId, questionKey)
            |)
            """.trimMargin(), 0).await()
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_question_exam ON QuestionDb(exam)", 0).await()
      }
      // This step depends on the table from the 2→3 step, and only rows with `correct = 1` are
      // touched. For example, a correct answer with `answeredAt` 1000 gets box 1 and `dueAt`
      // 86401000. A wrong answer keeps box 0 and `dueAt` 0 from the column defaults.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, "ALTER TABLE QuestionProgressDb ADD COLUMN box INTEGER NOT NULL DEFAULT 0", 0).await()
        driver.execute(null, "ALTER TABLE QuestionProgressDb ADD COLUMN dueAt INTEGER NOT NULL DEFAULT 0", 0).await()
        // Верно отвеченные вопросы попадают в первую коробку с повтором
        // через сутки от ответа.
        driver.execute(null, "UPDATE QuestionProgressDb SET box = 1, dueAt = answeredAt + 86400000 WHERE correct = 1", 0).await()
      }
      // The 4→5 step adds `FavoriteRemovedDb`.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS FavoriteRemovedDb (
            |    articleId TEXT NOT NULL PRIMARY KEY,
            |    removedAt INTEGER NOT NULL
            |)
            """.trimMargin(), 0).await()
      }
      // The 5→6 step adds `VariantResultDb`, whose key allows several results per subject and exam
      // as long as `finishedAt` differs.
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS VariantResultDb (
            |    subject TEXT NOT NULL,
            |    exam TEXT NOT NULL,
            |    finishedAt INTEGER NOT NULL,
            |    startedAt INTEGER NOT NULL,
            |    points INTEGER NOT NULL,
            |    max INTEGER NOT NULL,
            |    tasks TEXT NOT NULL,
            |    PRIMARY KEY (subject, exam, finishedAt)
            |)
            """.trimMargin(), 0).await()
      }
    }

    // Only callbacks whose `afterVersion` lies in [oldVersion, newVersion) are kept, and they are
    // sorted. The steps up to `afterVersion + 1` run before each callback sees the driver. For
    // example, with old 2, new 6 and a callback at 3, the code first runs `migrateInternal(2, 4)`,
    // covering steps 2→3 and 3→4. Next it runs the callback, then `migrateInternal(4, 6)`.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // Tracks how far the steps have already been applied, so that no step runs twice across
      // callbacks.
      var lastVersion = oldVersion
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1).await()
            callback.block(driver)
            lastVersion = callback.afterVersion + 1
          }
      // Runs the steps left after the last callback, or every step when no callback applies. When
      // the last callback already reached `newVersion`, nothing runs.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion).await()
      }
    }
  }
}

/**
 * Lets callers reach the schema from `PriveraDatabase::class`, for example to hand it to a driver
 * factory.
 */
internal val KClass<PriveraDatabase>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
  get() = PriveraDatabaseImpl.Schema

/**
 * Each call builds a new instance with its own queries object on the given driver.
 */
internal fun KClass<PriveraDatabase>.newInstance(driver: SqlDriver): PriveraDatabase =
    PriveraDatabaseImpl(driver)
