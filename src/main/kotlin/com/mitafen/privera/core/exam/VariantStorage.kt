/*
 * Stores the active exam variant and a legacy list of variant results as JSON strings in a
 * key-value settings store. Reads turn decode failures into null or an empty list, so corrupt data
 * looks like absent data.
 */
package com.mitafen.privera.core.exam

import com.russhwolf.settings.Settings

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class VariantStorage(private val settings: Settings) {
    /**
     * Lets stored JSON with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ==== the active variant ====

    var active: SavedVariant?
        get() = settings.getStringOrNull(KEY_ACTIVE)
            ?.let { runCatching { json.decodeFromString(SavedVariant.serializer(), it) }.getOrNull() }
        set(value) {
            // Clearing removes the key; a failed encode leaves the earlier stored value untouched.
            if (value == null) settings.remove(KEY_ACTIVE)
            else runCatching { settings.putString(KEY_ACTIVE, json.encodeToString(SavedVariant.serializer(), value)) }
        }

    /** The running (or unrecorded) variant — null once finished and recorded. */
    val live: SavedVariant? get() = active?.takeIf { it.finishedAt == null || !it.recorded }

    // ==== legacy VariantResult history ====

    val legacyHistory: List<VariantResult>
        get() = settings.getStringOrNull(KEY_HISTORY)
            ?.let { runCatching { json.decodeFromString(ListSerializer(VariantResult.serializer()), it) }.getOrNull() }
            ?: emptyList()

    /**
     * True even when the stored string fails to decode and legacyHistory is empty.
     */
    val hasLegacyHistory: Boolean get() = settings.hasKey(KEY_HISTORY)

    fun clearLegacyHistory() {
        settings.remove(KEY_HISTORY)
    }

    // Writes legacy history directly.
    internal fun putLegacyHistory(results: List<VariantResult>) {
        settings.putString(KEY_HISTORY, json.encodeToString(ListSerializer(VariantResult.serializer()), results))
    }

    private companion object {
        const val KEY_ACTIVE = "exam_variant"
        const val KEY_HISTORY = "exam_variant_history"
    }
}
