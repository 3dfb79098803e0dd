/*
 * Exercises the database layer against a real SQLite file under a temporary home folder. It covers
 * installing bundled content and reinstalling it by version, migrating a version-5 file to version
 * 6 without losing progress, refusing a package whose manifest miscounts its articles, and how
 * recorded answers feed the mistakes list and the review queue. Each database test runs inside
 * inHome, so every SharedDatabase it opens lands in that folder. Components come either from a
 * standalone Koin app over coreModule or are built directly on a SharedDatabase.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.mitafen.privera.cache.PriveraDatabase
import com.mitafen.privera.core.content.BUNDLED_PACKAGES
import com.mitafen.privera.core.content.BundledContentInstaller
import com.mitafen.privera.core.content.ContentFormatException
import com.mitafen.privera.core.content.ContentImporter
import com.mitafen.privera.core.content.PackageParser
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.core.exam.VariantStorage
import com.mitafen.privera.di.coreModule
import com.russhwolf.settings.PreferencesSettings
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import org.koin.dsl.koinApplication
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DatabaseTest {
    /**
     * Created when the instance is built and not deleted here; inHome points user.home at it for
     * the length of each test body.
     */
    private val home: File = Files.createTempDirectory("home").toFile()

    /** Runs [block] with `user.home` in a fresh folder, where the database is created. */
    private fun <T> inHome(block: suspend () -> T): T = runBlocking {
        // The previous value is kept so the finally block puts it back even when block throws.
        val saved = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try { block() } finally { System.setProperty("user.home", saved) }
    }

    /**
     * Runs inside the database's invoke block and maps each bundled package id to its installedAt;
     * awaitAsOne fails when a row is missing, so this also requires every bundled package to be
     * installed.
     */
    private suspend fun SharedDatabase.installedAt(): Map<String, Long> = this { db ->
        BUNDLED_PACKAGES.associate { it.id to db.priveraDatabaseQueries.selectPackageById(it.id).awaitAsOne().installedAt }
    }

    @Test
    fun bundledPackagesInstallOnceAndAgainWhenTheBundledVersionIsHigher() = inHome {
        // A Koin application that is built but never started globally, so nothing leaks into other
        // tests.
        val koin = koinApplication { modules(coreModule) }.koin
        val db = koin.get<SharedDatabase>()
        val installer = koin.get<BundledContentInstaller>()
        // The first call installs into an empty database.
        installer.installIfNeeded()

        assertTrue(File(home, ".Privera/privera.db").isFile)
        val summary = koin.get<PackageDao>().summary()
        // These counts and the version 14 come from the bundled content and must be updated
        // whenever it changes.
        assertEquals(6, summary.subjects)
        assertEquals(190, summary.articles)
        assertEquals(14, koin.get<PackageDao>().versionOf("math-4"))
        val first = db.installedAt()

        // A second call with nothing newer must leave every installedAt as it was, meaning no
        // package was rewritten.
        installer.installIfNeeded()
        assertEquals(first, db.installedAt())

        // An installed version below the bundled one is replaced, and only that package.
        db { it.priveraDatabaseQueries.upsertPackage("math-4", "math", 1, "", "BUNDLED", 0) }
        // The upsert above left math-4 at version 1 with installedAt 0, below the bundled 14, so
        // this call has to reinstall it.
        installer.installIfNeeded()
        assertEquals(14, koin.get<PackageDao>().versionOf("math-4"))
        val third = db.installedAt()
        // A timestamp above the 0 that was written shows the row was rewritten.
        assertTrue(third.getValue("math-4") > 0)
        // Removing math-4 from both maps leaves the other packages, whose timestamps must match
        // the first install.
        assertEquals(first - "math-4", third - "math-4")
    }

    @Test
    fun aVersion5DatabaseMigratesTo6KeepingProgress() = inHome {
        // A version-5 file: everything but the variant results.
        val file = databaseFile()
        // The old file is built with its own driver and closed before SharedDatabase opens it; the
        // full schema minus VariantResultDb stands for version 5.
        JdbcSqliteDriver("jdbc:sqlite:${file.path}").use { driver ->
            PriveraDatabase.Schema.create(driver).await()
            driver.execute(null, "DROP TABLE VariantResultDb", 0)
            // This progress row must survive the migration; the selectAllProgress count below
            // checks it.
            driver.execute(null, "INSERT INTO QuestionProgressDb VALUES ('a', 'q', 1, 5, 1, 9)", 0)
            driver.execute(null, "PRAGMA user_version = 5", 0)
        }
        val db = SharedDatabase()
        // The settings live in a randomly named preferences node, so no earlier run's data is
        // seen.
        val history = VariantHistoryDao(db, VariantStorage(PreferencesSettings(Preferences.userRoot().node(UUID.randomUUID().toString()))))
        // Adding a record needs the VariantResultDb table, which exists again only if migration
        // recreated it.
        history.add(VariantRecord("math", "ОГЭ", finishedAt = 2, startedAt = 1, points = 10, max = 31))

        assertEquals(listOf(10), history.of("math", "ОГЭ").map { it.points })
        assertEquals(1, db { it.priveraDatabaseQueries.selectAllProgress().awaitAsList().size })
        // A fresh connection reads user_version; 6 confirms the migration recorded the new
        // version.
        val version = JdbcSqliteDriver("jdbc:sqlite:${file.path}").use { driver ->
            driver.executeQuery(null, "PRAGMA user_version", { c -> c.next(); QueryResult.Value(c.getLong(0)) }, 0).value
        }
        assertEquals(6L, version)
    }

    @Test
    fun aPackageWhoseArticleCountIsWrongIsRefused() {
        // tinyPackage holds one article while the manifest claims two, so parsing throws and the
        // message names the claimed count.
        val error = assertFailsWith<ContentFormatException> { PackageParser.parse(tinyPackage(articleCount = 2)) }
        assertTrue("обещает 2" in error.message!!)
    }

    @Test
    fun answersDriveMistakesAndTheReviewQueue() = inHome {
        val db = SharedDatabase()
        ContentImporter(db).`import`(PackageParser.parse(tinyPackage(articleCount = 1)), PackageSource.BUNDLED)
        // QuizDao reads this variable through its clock lambda on each call, so adding to now
        // moves its time forward.
        var now = 1_700_000_000_000L
        val quiz = QuizDao(db, clock = { now }, zone = TimeZone.UTC)

        // q1 answered right, q2 wrong: only q2 is a mistake, and right after answering nothing is
        // due for review.
        quiz.record("a1", "q1", correct = true)
        quiz.record("a1", "q2", correct = false)
        assertEquals(listOf("q2"), quiz.mistakes("math").map { it.question.key })
        assertEquals(emptyList(), quiz.review("math"))

        // Two days later the correct answer is due for review; the wrong one is not in the queue.
        now += 2 * 86_400_000L
        // 2 × 86,400,000 ms is 172,800,000 ms, two days on, when q1 has become due.
        assertEquals(listOf("q1"), quiz.review("math").map { it.question.key })
        assertEquals(mapOf("math" to 1), quiz.reviewCountsBySubject())
        // byArticle reports the same due flag per question that the review queue uses.
        assertTrue(quiz.byArticle("a1").single { it.question.key == "q1" }.due)

        // A later right answer to q2 removes it from the mistakes list.
        quiz.record("a1", "q2", correct = true)
        assertEquals(emptyList(), quiz.mistakes("math"))
    }

    /**
     * The manifest's articleCount is interpolated, while the package always holds one article, a1,
     * with a number question q1 and a word question q2.
     */
    private fun tinyPackage(articleCount: Int) = """
        {"manifest": {"id": "t-1", "subject": "math", "version": 1, "checksum": "", "articleCount": $articleCount},
         "subjects": [{"slug": "math", "title": "Математика", "sections": [{"slug": "s", "title": "Раздел"}]}],
         "articles": [{"id": "a1", "subject": "math", "section": "s", "kind": "rule", "title": "Статья",
           "bodyHtml": "<p>Текст</p>", "grades": [5], "questions": [
             {"key": "q1", "kind": "number", "stemHtml": "1 + 1", "answers": ["2"]},
             {"key": "q2", "kind": "word", "stemHtml": "Столица", "answers": ["Москва"]}]}]}
    """
}
