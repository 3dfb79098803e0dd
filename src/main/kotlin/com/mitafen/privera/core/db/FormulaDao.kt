/*
 * Reads one article's formula payload strings through SharedDatabase, decodes each as a FormulaDto
 * and copies it field by field into a domain Formula with its variables and RPN tokens.
 */
package com.mitafen.privera.core.db

import com.mitafen.privera.content.FormulaDto
import com.mitafen.privera.core.model.Formula
import com.mitafen.privera.core.model.FormulaVariable
import com.mitafen.privera.core.model.RpnToken

import app.cash.sqldelight.async.coroutines.awaitAsList

import kotlinx.serialization.json.Json

// Формулы: payload_json (DTO) → доменная Formula; нечитаемые записи пропускаются, вычислений здесь нет.
class FormulaDao(private val sharedDatabase: SharedDatabase) {
    /**
     * Unknown keys in a payload are ignored rather than failing the decode, so such rows are kept
     * instead of being dropped by runCatching.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun byArticle(articleId: String): List<Formula> =
        sharedDatabase { db ->
                db.priveraDatabaseQueries.selectFormulasOfArticle(articleId)
                    .awaitAsList()
                    .mapNotNull { raw -> runCatching { json.decodeFromString<FormulaDto>(raw) }.getOrNull() }
                    .map { dto ->
                        Formula(
                            title = dto.title,
                            equation = dto.equation,
                            variables =
                                dto.variables.map {
                                    // Arguments are positional, so their order must track the
                                    // FormulaVariable constructor.
                                    FormulaVariable(it.name, it.label, it.unit, it.min, it.minStrict, it.max, it.maxStrict)
                                },
                            rpn = dto.rpn.map { RpnToken(it.num, it.variable, it.op) },
                        )
                    }
            }
}
