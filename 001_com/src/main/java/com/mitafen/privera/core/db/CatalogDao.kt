package com.mitafen.privera.core.db

import com.mitafen.privera.cache.ArticleDb
import com.mitafen.privera.core.model.ArticleBrief
import com.mitafen.privera.core.model.ArticleKind

/**
 * Keeps only the brief fields; the raw kind goes through ArticleKind.fromRaw.
 */
fun toBrief(row: ArticleDb) = ArticleBrief(
    id = row.id,
    kind = ArticleKind.fromRaw(row.kind),
    title = row.title,
    summary = row.summary,
)
