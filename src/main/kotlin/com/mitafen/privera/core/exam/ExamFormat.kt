package com.mitafen.privera.core.exam

/**
 * Формат экзаменационной работы: перечень заданий
 * с первичными баллами и шкала перевода в школьную отметку 2–5.
 */
data class ExamFormat(
    val subject: String,
    /** Название работы. */
    val exam: String,
    val minutes: Int,
    /** Наибольший первичный балл всей работы. */
    val kimMax: Int,
    /** Перечень заданий работы. */
    val tasks: List<ExamTaskFormat>,
    /** Необязательная пометка о недостающих заданиях. */
    val missing: String? = null,

    /** Шкала перевода всей работы: отметки 3, 4, 5 — с какого балла.
     *  Пустая шкала означает, что отметка не считается. */
    val marks: List<Int> = emptyList(),
    /** Предметы работы со своими шкалами отметок. */
    val courses: List<ExamCourse> = emptyList(),
) {
    /**
     * Summed from tasks on each access; nothing ties it to kimMax, so the two can differ.
     */
    val max: Int get() = tasks.sumOf { it.points }

    /**
     * On duplicate numbers the first task wins; null when no task has this number.
     */
    fun task(number: Int): ExamTaskFormat? = tasks.firstOrNull { it.number == number }

    /** Сумма наибольших баллов за задания, номера которых относятся к предмету. */
    fun max(course: ExamCourse): Int =
        tasks.filter { it.number in course.numbers }.sumOf { it.points }

    /**
     * Recomputed on each access, e.g. 235 minutes gives "3 ч 55 мин".
     */
    val durationText: String get() = durationText(minutes)

    /** Школьная отметка 2–5 по первичным баллам; null, если шкала пуста. */
    fun mark(points: Int): Int? = if (marks.isEmpty()) null else 2 + marks.count { points >= it }
}
