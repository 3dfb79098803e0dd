package com.mitafen.privera.core.exam

/** Запись проверенного варианта. */
data class VariantRecord(
    val subject: String,
    val exam: String,
    val finishedAt: Long,
    val startedAt: Long,
    val points: Int,
    val max: Int,
    val tasks: List<TaskScore> = emptyList(),
) {
    /** Длительность в минутах (null — если время старта не зафиксировано или позже времени окончания). */
    val minutes: Int?
        get() = if (startedAt > 0 && finishedAt >= startedAt) ((finishedAt - startedAt) / 60_000).toInt() else null

    /** Оценка, если формат задан и сходится по полному баллу. */
    fun mark(format: ExamFormat?): Int? = format?.takeIf { it.max == max }?.mark(points)

    /** Баллы по курсам (пусто, если формат не задан, не сходится по полному баллу или нет заданий). */
    fun courses(format: ExamFormat?): List<CourseScore> {
        // A format whose full score differs from the record's is treated as not matching, so no
        // course breakdown is given rather than a wrong one.
        if (format == null || format.max != max || tasks.isEmpty()) return emptyList()
        // Example: tasks 1 and 2 scoring 2 and 3, with course numbers {1, 2}, give 5 points. A
        // task in no course is counted nowhere, and one in two courses is counted in both.
        return format.courses.map { course ->
            val pts = tasks.filter { it.number in course.numbers }.sumOf { it.points }
            CourseScore(
                title = course.title,
                points = pts,
                max = format.max(course),
                mark = course.mark(pts),
            )
        }
    }
}
