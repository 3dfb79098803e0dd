/*
 * Read-only catalog queries: subjects, a subject's sections and grades, article briefs filtered by
 * grade or section, and full rows for search. Each method runs one generated query through
 * sharedDatabase and maps every row to a model type. An empty result gives an empty list. The two
 * article-list methods share toBrief, so their briefs are built the same way.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.mitafen.privera.cache.ArticleDb
import com.mitafen.privera.core.model.ArticleBrief
import com.mitafen.privera.core.model.ArticleKind
import com.mitafen.privera.core.model.Section
import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.core.search.SearchRow

/**
 * Only id, kind, title and summary are kept, and the raw kind column is parsed with
 * ArticleKind.fromRaw.
 */
fun toBrief(row: ArticleDb) = ArticleBrief(
    id = row.id,
    kind = ArticleKind.fromRaw(row.kind),
    title = row.title,
    summary = row.summary,
)

/** Читающий доступ к каталогу. */
class CatalogDao(private val sharedDatabase: SharedDatabase) {

  suspend fun subjects(): List<Subject> = sharedDatabase {
    it.priveraDatabaseQueries.selectSubjects().awaitAsList().map { row ->
      Subject(slug = row.slug, title = row.title, iconKey = row.iconKey)
    }
  }

  // Only sections of the given subject slug are returned.
  suspend fun sections(subjectSlug: String): List<Section> = sharedDatabase {
    it.priveraDatabaseQueries.selectSections(subjectSlug).awaitAsList().map { row ->
      Section(slug = row.slug, title = row.title)
    }
  }

  /** Классы, в которых есть темы предмета. */
  suspend fun gradesOfSubject(subjectSlug: String): List<Int> = sharedDatabase {
    // Grades come back from SQL as Long and are narrowed to Int.
    it.priveraDatabaseQueries.selectGradesOfSubject(subjectSlug).awaitAsList().map { row ->
      row.toInt()
    }
  }

  suspend fun articlesByGrade(subjectSlug: String, grade: Int): List<ArticleBrief> = sharedDatabase {
    // The grade is widened to Long to match the query's parameter type.
    it.priveraDatabaseQueries.selectArticlesByGrade(subjectSlug, grade.toLong()).awaitAsList().map { row ->
      toBrief(row)
    }
  }

  suspend fun articlesBySection(subjectSlug: String, sectionSlug: String): List<ArticleBrief> = sharedDatabase {
    it.priveraDatabaseQueries.selectArticlesBySection(subjectSlug, sectionSlug).awaitAsList().map { row ->
      toBrief(row)
    }
  }

  /** Полный список статей для поиска; ключевые слова хранятся через перевод строки. */
  suspend fun searchRows(): List<SearchRow> = sharedDatabase {
    // Keywords are split the same way as in ArticleDao. Whitespace-only entries are dropped too,
    // so "x\n \ny" gives ["x", "y"].
    it.priveraDatabaseQueries.selectSearchRows().awaitAsList().map { row ->
      SearchRow(
        id = row.id,
        subjectSlug = row.subjectSlug,
        kind = ArticleKind.fromRaw(row.kind),
        title = row.title,
        summary = row.summary,
        keywords = row.keywords.split("\n").filter(String::isNotBlank),
        bodyPlain = row.bodyPlain,
      )
    }
  }
}
