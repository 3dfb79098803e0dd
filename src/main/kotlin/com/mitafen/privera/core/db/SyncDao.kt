package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList

import com.mitafen.privera.cache.PriveraDatabaseQueries
import com.mitafen.privera.core.sync.ProgressRow
import com.mitafen.privera.core.sync.SyncMerge
import com.mitafen.privera.core.sync.SyncSnapshot
import com.mitafen.privera.core.sync.variantKey

/**
 * Мост [PriveraDatabaseQueries] ↔ [SyncSnapshot] для синхронизации.
 *
 * [read] собирает снимок локальных данных; [mergeIn] сливает удалённый снимок в локальный целиком
 * в **одной** транзакции: [read] → [SyncMerge.merge] → запись только реально изменившихся строк.
 */
class SyncDao(private val sharedDatabase: SharedDatabase) {

    suspend fun snapshot(): SyncSnapshot = sharedDatabase.invoke { db -> read(db.priveraDatabaseQueries) }

    /** Сливает [remote] в локальные данные; возвращает объединённый снимок и флаг «были изменения». */
    suspend fun mergeIn(remote: SyncSnapshot): MergeResult = sharedDatabase.transaction { db ->
        val q = db.priveraDatabaseQueries
        var result: MergeResult? = null
        q.transaction {
            // Reading inside the same transaction as the write means the diff in write is taken
            // against exactly the rows it replaces.
            val local = read(q)
            val merged = SyncMerge.merge(local, remote)
            write(q, local, merged)
            // Compares whole snapshots, so changed is true if any section differs, including
            // removed keys.
            result = MergeResult(merged = merged, changed = merged != local)
        }
        // result is set only inside the transaction block; if it stays null, this throws rather
        // than returning no result.
        result ?: error("Транзакция слияния не вернула результат")
    }

    /**
     * associate keeps the last row for a repeated key, so duplicate keys collapse silently.
     */
    private suspend fun read(q: PriveraDatabaseQueries): SyncSnapshot = SyncSnapshot(
        progress = q.selectAllProgress().awaitAsList()
            .groupBy { it.articleId }
            .mapValues { (_, rows) ->
                rows.associate { it.questionKey to ProgressRow(it.correct, it.answeredAt, it.box, it.dueAt) }
            },
        favorites = q.selectAllFavoriteRows().awaitAsList().associate { it.articleId to it.addedAt },
        removed = q.selectAllFavoriteRemoved().awaitAsList().associate { it.articleId to it.removedAt },
        recent = q.selectAllRecentRows().awaitAsList().associate { it.articleId to it.openedAt },
        variants = q.selectAllVariantResults().awaitAsList()
            .map { it.toRecord() }
            .associateBy(::variantKey),
    )

    /**
     * Progress and variants are only written, never deleted; only favorites and tombstones lose
     * keys here.
     */
    private suspend fun write(q: PriveraDatabaseQueries, local: SyncSnapshot, merged: SyncSnapshot) {
        // Прогресс: пишем записи, которых не было или которые изменились в результате слияния.
        merged.progress.forEach { (articleId, rows) ->
            rows.forEach { (qKey, row) ->
                if (local.progress[articleId]?.get(qKey) != row) {
                    q.upsertQuestionProgress(articleId, qKey, row.correct, row.answeredAt, row.box, row.dueAt)
                }
            }
        }
        // Избранное (только активное): снимаем лишнее, добавляем недостающее.
        (local.favorites.keys - merged.favorites.keys).forEach { q.removeFavorite(it) }
        merged.favorites.forEach { (id, addedAt) ->
            if (local.favorites[id] != addedAt) q.addFavorite(id, addedAt)
        }
        // Tombstone удалённого: пишем или снимаем то, что изменилось/снято.
        (local.removed.keys - merged.removed.keys).forEach { q.clearFavoriteRemoved(it) }
        merged.removed.forEach { (id, removedAt) ->
            if (local.removed[id] != removedAt) q.markFavoriteRemoved(id, removedAt)
        }
        // Недавнее: пишем обновлённые времена и подрезаем список до 30 записей.
        merged.recent.forEach { (id, openedAt) ->
            if (local.recent[id] != openedAt) q.touchRecent(id, openedAt)
        }
        // Trims only when the recent map changed, so a no-op merge leaves the table untouched; 30
        // is the cap on kept entries.
        if (merged.recent != local.recent) q.trimRecent(30L)
        // Тренировки: вставляем записи, которых нет локально или которые отличаются.
        merged.variants.forEach { (key, record) ->
            if (local.variants[key] != record) q.insert(record, replace = true)
        }
    }
}
