package com.mitafen.privera.core.sync

import com.mitafen.privera.core.exam.TaskScores
import com.mitafen.privera.core.exam.VariantRecord

/** Deterministic merge of two devices' snapshots. */
object SyncMerge {

    /** Later `answeredAt` wins; ties → higher `box`, then `correct`, then `dueAt`. Deterministic. */
    private val ORDER = compareBy<ProgressRow>(
        { it.answeredAt }, { it.box }, { it.correct }, { it.dueAt }
    )

    /**
     * Exam-variant winner: best grade first — higher `points`, then higher `max`, then later
     * `startedAt`, then more tasks, then lexicographic encoded scores. The last step keeps the
     * merge deterministic when all earlier fields tie.
     */
    private val VARIANT_ORDER = compareBy<VariantRecord>(
        { it.points }, { it.max }, { it.startedAt }, { it.tasks.size }, { TaskScores.encode(it.tasks) }
    )

    fun merge(a: SyncSnapshot, b: SyncSnapshot): SyncSnapshot {
        val removed = latest(a.removed, b.removed)
        val favorites = latest(a.favorites, b.favorites)
        val progress = mergeProgress(a.progress, b.progress)
        // Recompute the invariant AFTER union: a removal at least as new as the favorite beats it.
        val corrected = favorites.filter { (id, at) -> at > (removed[id] ?: Long.MIN_VALUE) }
        // Ties keep the removal, mirroring the strict > above, so each id ends up in exactly one
        // of favorites or removed.
        val removedOut = removed.filter { (id, at) -> at >= (favorites[id] ?: Long.MIN_VALUE) }
        // Sorting newest first, then by key, makes the cut deterministic: of 40 merged articles
        // the 30 newest survive, and equal timestamps are split alphabetically.
        val recent = latest(a.recent, b.recent).entries
            .sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
            .take(RECENT_KEEP)
            .associate { it.key to it.value }
        val variants = mergeVariants(a.variants, b.variants)
        return SyncSnapshot(progress, corrected, removedOut, recent, variants)
    }

    private fun mergeVariants(
        a: Map<String, VariantRecord>,
        b: Map<String, VariantRecord>,
    ): Map<String, VariantRecord> = (a.keys + b.keys).associateWith { id ->
        val x = a[id]
        val y = b[id]
        when {
            // The id comes from the union of both key sets, so when x is absent y must be present.
            x == null -> y!!
            y == null -> x
            // A full tie keeps the record from a.
            VARIANT_ORDER.compare(x, y) >= 0 -> x
            else -> y
        }
    }

    private fun mergeProgress(
        a: Map<String, Map<String, ProgressRow>>,
        b: Map<String, Map<String, ProgressRow>>,
    ): Map<String, Map<String, ProgressRow>> {
        val articles = a.keys + b.keys
        return articles.associateWith { article ->
            val rowsA = a[article].orEmpty()
            val rowsB = b[article].orEmpty()
            (rowsA.keys + rowsB.keys).associateWith { key ->
                val x = rowsA[key]
                val y = rowsB[key]
                when {
                    x == null -> y!!
                    y == null -> x
                    else -> newer(x, y)
                }
            }
        }
    }

    private fun newer(x: ProgressRow, y: ProgressRow): ProgressRow = if (ORDER.compare(x, y) >= 0) x else y

    private fun latest(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> =
        (a.keys + b.keys).associateWith { id ->
            val vx = a[id] ?: Long.MIN_VALUE
            val vy = b[id] ?: Long.MIN_VALUE
            // The id is in at least one map, so the Long.MIN_VALUE fallback never replaces a
            // stored value.
            maxOf(vx, vy)
        }
}
