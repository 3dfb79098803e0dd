package com.mitafen.privera.core.chem

import kotlinx.serialization.Serializable

/**
 * Загадка — вопрос о конкретном элементе в одном из четырёх режимов.
 */
@Serializable
data class Riddle(
    val number: Int,
    val kind: RiddleKind,
)
