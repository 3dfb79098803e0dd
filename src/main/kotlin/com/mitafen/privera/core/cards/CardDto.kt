package com.mitafen.privera.core.cards

import kotlinx.serialization.Serializable

/** Single card row — kept as one DTO with kind-specific fields optional. */
@Serializable
data class CardDto(
        val key: String,
        val kind: String,
        val deck: String = "",
        val word: String = "",
        val hint: String = "",
        val before: String = "",
        val after: String = "",
        val options: List<String> = emptyList(),
    )
