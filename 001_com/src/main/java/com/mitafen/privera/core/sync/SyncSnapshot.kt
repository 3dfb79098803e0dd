package com.mitafen.privera.core.sync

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
