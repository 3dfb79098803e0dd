package com.mitafen.privera.core.exam

/** Строковая запись списка [TaskScore] в виде «номер=баллы/максимум» через запятую. */
object TaskScores {

    /**
     * Fields are plain Ints, so "," "=" and "/" never clash and decode reads this back.
     */
    fun encode(tasks: List<TaskScore>): String =
        tasks.joinToString(",") { "${it.number}=${it.points}/${it.max}" }

    /** Некорректные части пропускаются, а не приводят к исключению. */
    fun decode(text: String): List<TaskScore> =
        text.split(',').mapNotNull { part ->
            val head = part.split('=').takeIf { it.size == 2 } ?: return@mapNotNull null
            // A part must hold exactly one '/'. An empty text yields an empty list.
            val pts = head[1].split('/').takeIf { it.size == 2 } ?: return@mapNotNull null
            val number = head[0].trim().toIntOrNull() ?: return@mapNotNull null
            val points = pts[0].trim().toIntOrNull() ?: return@mapNotNull null
            val max = pts[1].trim().toIntOrNull() ?: return@mapNotNull null
            TaskScore(number, points, max)
        }
}
