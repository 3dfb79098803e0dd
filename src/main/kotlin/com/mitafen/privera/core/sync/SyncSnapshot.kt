/*
 * Holds the complete sync state and converts it to and from SnapshotDto. Progress rows travel as
 * four-element lists and variants as a list, so toSnapshot rebuilds variant keys with variantKey
 * and a map key built any other way does not survive a round trip.
 */
package com.mitafen.privera.core.sync

import com.mitafen.privera.core.exam.TaskScores
import com.mitafen.privera.core.exam.VariantRecord

/** Full sync state. Every part defaults to empty. */
data class SyncSnapshot(
    val progress: Map<String, Map<String, ProgressRow>> = emptyMap(),
    val favorites: Map<String, Long> = emptyMap(),
    val removed: Map<String, Long> = emptyMap(),
    /** article → newest open timestamp (the "recent" ranking). */
    val recent: Map<String, Long> = emptyMap(),
    /** variantId → record. */
    val variants: Map<String, VariantRecord> = emptyMap(),
)

/** Версия формата снимка. */
const val SNAPSHOT_VERSION = 2

/** Ключ прогона: предмет, экзамен и время завершения. */
fun variantKey(r: VariantRecord): String = "${r.subject}|${r.exam}|${r.finishedAt}"

/**
 * Row lists use the fixed order correct, answeredAt, box, dueAt, which toSnapshot reads by index;
 * sorting variants by key makes one snapshot always encode to the same list order.
 */
internal fun SyncSnapshot.toDto() = SnapshotDto(
    progress = progress.mapValues { (_, byQ) ->
        byQ.mapValues { (_, p) -> listOf(p.correct, p.answeredAt, p.box, p.dueAt) }
    },
    favorites = favorites,
    removed = removed,
    recent = recent,
    variants = variants.entries.sortedBy { it.key }.map { (_, r) ->
        VariantDto(r.subject, r.exam, r.finishedAt, r.startedAt, r.points, r.max, TaskScores.encode(r.tasks))
    },
)

/**
 * Rows whose list is not exactly four long are dropped instead of failing; variants with equal
 * subject, exam and finishedAt get one key, and associateBy keeps the last.
 */
internal fun SnapshotDto.toSnapshot() = SyncSnapshot(
    progress = progress.mapValues { (_, byQ) ->
        byQ.filterValues { it.size == 4 }.mapValues { (_, p) ->
            ProgressRow(
                correct = p[0],
                answeredAt = p[1],
                box = p[2],
                dueAt = p[3],
            )
        }
    },
    favorites = favorites,
    removed = removed,
    recent = recent,
    variants = variants
        .map { VariantRecord(it.subject, it.exam, it.finishedAt, it.startedAt, it.points, it.max, TaskScores.decode(it.tasks)) }
        .associateBy { variantKey(it) },
)
