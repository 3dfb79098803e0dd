package com.mitafen.privera.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized RPN token; `variable` is encoded under the key "var".
 */
@Serializable
data class RpnTokenDto(
    val num: Double? = null,
    @SerialName("var") val variable: String? = null,
    val op: String? = null,
)
