package com.mitafen.privera.core.exam

/**
 * Предмет экзаменационной работы с собственной шкалой отметок.
 */
data class ExamCourse(
    /** Название предмета. */
    val title: String,
    /** Номера заданий предмета. */
    val numbers: IntRange,
    /** Шкала отметок по баллам предмета: с какого балла ставятся 3, 4, 5. */
    val marks: List<Int>,
) {
    /** Школьная отметка 2–5 по баллам предмета. */
    fun mark(points: Int): Int = 2 + marks.count { points >= it }
}
