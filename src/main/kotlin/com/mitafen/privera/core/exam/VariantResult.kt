package com.mitafen.privera.core.exam

import kotlinx.serialization.Serializable

/** Компактный итог одного варианта. */
@Serializable
data class VariantResult(
    val subject: String,
    val exam: String,
    val finishedAt: Long,
    val points: Int,
    val max: Int,
)
