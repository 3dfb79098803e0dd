/*
 * Serializable record pairing an integer points value with an HTML string.
 */
package com.mitafen.privera.content

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
data class CriterionDto(val points: Int, val html: String)
