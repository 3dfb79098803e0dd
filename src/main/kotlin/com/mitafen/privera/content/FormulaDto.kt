/*
 * Serializable formula data where only equation is required; a missing title, variables or rpn
 * decodes as empty.
 */
package com.mitafen.privera.content

import kotlinx.serialization.Serializable

@Serializable
data class FormulaDto(
    val title: String = "",
    val equation: String,
    val variables: List<FormulaVariableDto> = emptyList(),
    val rpn: List<RpnTokenDto> = emptyList(),
)
