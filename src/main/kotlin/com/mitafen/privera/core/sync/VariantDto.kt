package com.mitafen.privera.core.sync

import kotlinx.serialization.Serializable

/**
 * With the default, input lacking tasks still deserializes, as empty.
 */
@Serializable
internal class VariantDto(
    val subject: String,
    val exam: String,
    val finishedAt: Long,
    val startedAt: Long,
    val points: Int,
    val max: Int,
    // покритериальные баллы в кодировке TaskScores; по умолчанию пусто
    val tasks: String = "",
)
