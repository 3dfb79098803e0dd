package com.mitafen.privera.core.progression

/** Разметка решения: блоки, подписи и строки ответа. */
data class ProgressionLayout(
    val blocks: List<ProgressionBlock>,
    val captions: List<String>,
    val answer: List<String>,
)
