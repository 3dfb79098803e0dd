package com.mitafen.privera.core.model

/**
 * Критерий оценивания: число баллов и его описание в HTML.
 */
data class Criterion(val points: Int, val html: String)
