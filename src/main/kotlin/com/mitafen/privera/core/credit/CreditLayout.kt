package com.mitafen.privera.core.credit

/**
 * Раскладка результата: блоки платежей, подписи и строки ответа.
 */
data class CreditLayout(
    val blocks: List<CreditBlock>,
    val captions: List<String>,
    val answer: List<String>,
)
