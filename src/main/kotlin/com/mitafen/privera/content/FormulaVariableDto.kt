/*
 * Serializable record of a named formula variable, with optional label, unit and bounds.
 */
package com.mitafen.privera.content

import kotlinx.serialization.Serializable

/**
 * Fields left out of the input take the defaults shown: empty strings, null bounds, false flags.
 */
@Serializable
data class FormulaVariableDto(
    val name: String, val label: String = "", val unit: String = "",
    val min: Double? = null, val minStrict: Boolean = false,
    val max: Double? = null, val maxStrict: Boolean = false,
)
