package com.mitafen.privera.core.fano

/**
 * Собранная разметка кодового дерева: блоки, подписи и коды-ответы.
 */
data class FanoLayout(
    val blocks: List<FanoBlock>,
    val captions: List<String>,
    val answer: List<String>,
)
