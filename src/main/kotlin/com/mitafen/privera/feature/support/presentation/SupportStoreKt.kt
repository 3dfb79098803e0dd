@file:JvmName("SupportStoreKt")

package com.mitafen.privera.feature.support.presentation

import kotlin.time.TimeSource

/**
 * Taken once, when this file's class loads; callers only compare differences, so the starting
 * value doesn't matter.
 */
private val origin = TimeSource.Monotonic.markNow()

/** Interval between two checks of a pending purchase. */
const val POLL_MS = 3_000L

// Milliseconds since this file was first loaded, taken from a monotonic source so that
// changes to the wall clock don't affect the wait.
internal fun monotonicMillis(): Long = origin.elapsedNow().inWholeMilliseconds

/** How long a pending purchase is polled before giving up: 10 minutes. */
const val POLL_LIMIT_MS = 600_000L
