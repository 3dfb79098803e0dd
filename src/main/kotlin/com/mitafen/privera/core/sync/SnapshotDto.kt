/*
 * Defines the serializable sync snapshot: a version number, several string-keyed maps and a list
 * of variant records, each defaulting to empty.
 */
package com.mitafen.privera.core.sync

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@Serializable
internal class SnapshotDto @OptIn(ExperimentalSerializationApi::class) constructor(
    @EncodeDefault val v: Int = 2,
    val progress: Map<String, Map<String, List<Long>>> = emptyMap(),
    val favorites: Map<String, Long> = emptyMap(),
    val removed: Map<String, Long> = emptyMap(),
    val recent: Map<String, Long> = emptyMap(),
    val variants: List<VariantDto> = emptyList(),
)
