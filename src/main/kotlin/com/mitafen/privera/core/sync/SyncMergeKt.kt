package com.mitafen.privera.core.sync

/**
 * Number of most recent articles kept in a merged snapshot's `recent` map.
 *
 * Merge rules:
 * - progress: per (article,key) the newer `answeredAt` wins; ties → higher `box`, then `correct`,
 *   then `dueAt`.
 * - favorites / removed: per id the newer timestamp wins, except that removal wins ties.
 * - recent: per article the newer open timestamp wins, then trimmed to the [RECENT_KEEP] most recent.
 * - exam variants: per variant id the better grade wins (higher `points`, then higher `max`, then
 *   later `startedAt`, then more tasks, then encoded-scores lexicographic).
 */
const val RECENT_KEEP = 30
