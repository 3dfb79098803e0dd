package com.mitafen.privera.core.exam

/** Прогноз по одному заданию. */
data class TaskForecast(
    val number: Int,
    val points: Int,
    val answered: Int,
    val correct: Int,
) {
    /** Ожидаемые баллы по доле верных ответов. */
    val expected: Double get() = if (answered == 0) 0.0 else points * correct.toDouble() / answered

    /** Сколько ещё можно дотащить. */
    val lost: Double get() = points - expected

    /**
     * Integer division truncates: 2 of 3 gives 66.
     */
    val percent: Int get() = if (answered == 0) 0 else correct * 100 / answered
}
