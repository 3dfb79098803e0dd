/*
 * Rebuilds one content package's rows from a parsed package DTO, keyed by the manifest id, so a
 * re-import leaves no articles, grades, formulas or questions from the earlier import. The single
 * import method nests the shared-database transaction, the generated queries' transaction and
 * deferWrites, and does all writes inside them. Subjects and sections are written before the
 * articles that name them, and the package row is written last.
 */
package com.mitafen.privera.core.content

import com.mitafen.privera.content.ContentPackageDto
import com.mitafen.privera.core.db.PackageSource
import com.mitafen.privera.core.db.SharedDatabase
import com.mitafen.privera.core.util.nowMillis
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Writes/updates one content package into the content database:
 * delete + reinsert the package's articles/ grades/ formulas/ questions,
 * upsert subjects/ sections, then record the package version/checksum.
 * All in one SQLDelight transaction with writes deferred.
 */
class ContentImporter(private val sharedDatabase: SharedDatabase) {

    suspend fun `import`(pkg: ContentPackageDto, source: PackageSource) {
        // The timestamp is read once, before any transaction opens, so the package row gets one
        // value however long the writes take.
        val now = nowMillis()
        sharedDatabase.transaction { db ->
            val queries = db.priveraDatabaseQueries
            queries.transaction {
                sharedDatabase.deferWrites {
                    val pkgId = pkg.manifest.id
                    // Видаляємо articles + їхні grades/formulas/questions цього пакета.
                    // Увесь прогін — в одній транзакції з deferWrites.
                    queries.deleteFormulasOfPackage(pkgId)
                    queries.deleteQuestionsOfPackage(pkgId)
                    queries.deleteArticleGradesOfPackage(pkgId)
                    // Articles are removed after the grade, formula and question rows that carry
                    // article ids.
                    queries.deleteArticlesOfPackage(pkgId)
                    // Subjects/sections — upsert (оновити title/order), а не delete.
                    for (s in pkg.subjects) {
                        queries.upsertSubject(s.slug, s.title, s.order.toLong(), s.iconKey)
                        for (sec in s.sections) {
                            queries.upsertSection(sec.slug, s.slug, sec.title, sec.order.toLong())
                        }
                    }

                    for (a in pkg.articles) {
                        // Keywords become one newline-joined string, e.g. ["atom", "ion"] gives
                        // "atom\nion"; an empty list gives an empty string.
                        queries.insertArticle(
                            id = a.id,
                            subject = a.subject,
                            section = a.section,
                            kind = a.kind,
                            title = a.title,
                            summary = a.summary,
                            keywords = a.keywords.joinToString("\n"),
                            bodyHtml = a.bodyHtml,
                            bodyPlain = a.bodyPlain,
                            sortOrder = a.order.toLong(),
                            packageId = pkgId,
                        )
                        a.grades.forEach { g -> queries.insertArticleGrade(a.id, g.toLong()) }
                        // Each formula is stored as raw JSON text with its list position (0, 1,
                        // 2…), which keeps the package's order.
                        a.formulas.forEachIndexed { formulaIndex, el ->
                            queries.insertFormula(a.id, formulaIndex.toLong(), el.toString())
                        }
                        a.questions.forEachIndexed { questionIndex, el ->
                            val qKey = (el["key"] as? JsonPrimitive)?.contentOrNull ?: ""
                            val qExam = (el["exam"] as? JsonPrimitive)?.contentOrNull
                            queries.insertQuestion(a.id, questionIndex.toLong(), qKey, qExam, el.toString())
                        }
                    }

                    // The source is stored by its name, along with the manifest's version and
                    // checksum.
                    queries.upsertPackage(pkgId, pkg.manifest.subject, pkg.manifest.version.toLong(), pkg.manifest.checksum, source.name, now)
                }
            }
        }
    }
}
