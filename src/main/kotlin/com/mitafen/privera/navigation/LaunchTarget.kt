package com.mitafen.privera.navigation

import com.mitafen.privera.core.sync.SyncLink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * Where a launch should land.
 *
 * Holds a single pending target until it is consumed. A plan with an empty
 * subject or exam, or a URL that is not a valid sync link, is dropped here
 * rather than becoming a broken target.
 */
object LaunchTarget {
    /**
     * Null means nothing is pending. Each open call overwrites an unconsumed target, so the latest
     * one wins.
     */
    private val state = MutableStateFlow<Target?>(null)
    val pending: StateFlow<Target?> = state.asStateFlow()

    fun openReview() {
        state.value = Target.Review
    }

    fun openPlan(subject: String, exam: String) {
        // If either is empty, any earlier pending target stays unchanged.
        if (subject.isNotEmpty() && exam.isNotEmpty()) {
            state.value = Target.Plan(subject, exam)
        }
    }

    fun openSupport() {
        state.value = Target.Support
    }

    fun openUrl(url: String) {
        // The parse only gates the call. The raw URL is what gets stored.
        if (SyncLink.parse(url) != null) state.value = Target.Sync(url)
    }

    /** Atomically take the target and clear it, so it fires exactly once. */
    fun consume(): Target? = state.getAndUpdate { null }
}
