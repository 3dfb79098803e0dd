/*
 * Builds an exam score forecast by matching each task in the exam format with its answer
 * statistics and turning correct-answer rates into expected points. The forecast also adds up
 * points per course, picks the biggest losses and lists untouched tasks. The two helpers format
 * the results as text: task numbers are grouped into ranges, and points are shown with one decimal
 * and a comma.
 */
package com.mitafen.privera.core.exam

import com.mitafen.privera.core.model.ExamTask
import kotlin.math.roundToInt

/** Собирает [ScoreForecast] из формата экзамена и рассчитанных по попыткам статистик. */
object ScoreForecasts {

    /** Прогноз для [format] по статистикам [tasks]. `null` — если ещё нечего прогнозировать. */
    fun of(format: ExamFormat, tasks: List<ExamTask>): ScoreForecast? {
        // If two statistics share a number, the later one wins; format tasks with no statistics
        // get zero answers.
        val byNumber = tasks.associateBy { it.label.number }
        val forecast = format.tasks.map { fixed ->
            val task = byNumber[fixed.number]
            TaskForecast(
                number = fixed.number,
                points = fixed.points,
                answered = task?.answered ?: 0,
                correct = task?.correct ?: 0,
            )
        }
        val touched = forecast.filter { it.answered > 0 }
        // A forecast is only made once at least one task has an answer.
        if (touched.isEmpty()) return null

        // This keeps at most three tasks losing more than 0.05 points, largest loss first, with
        // ties broken by lower number.
        val losses = touched.filter { it.lost > 0.05 }
            .sortedWith(compareByDescending<TaskForecast> { it.lost }.thenBy { it.number })
            .take(3)

        val untouched = forecast.filter { it.answered == 0 }

        val expected = forecast.sumOf { it.expected }.roundToInt()
        val maxPoints = format.max
        val missing = format.missing

        val courses = format.courses.map { course ->
            val range = course.numbers
            // Every number from first to last counts, including any gaps the course does not list.
            val courseExpected = forecast.filter { it.number in range.first..range.last }
                .sumOf { it.expected }.roundToInt()
            CourseForecast(
                course.title,
                courseExpected,
                format.max(course),
                course.mark(courseExpected),
            )
        }

        return ScoreForecast(
            expected,
            maxPoints,
            forecast,
            losses,
            untouched.map { it.number },
            untouched.sumOf { it.points },
            touched.size * 3 < forecast.size,
            missing,
            format.mark(expected),
            courses,
        )
    }

    /** «1–3, 7, 9, 10» — компактное перечисление номеров. */
    fun ranges(numbers: List<Int>): String {
        if (numbers.isEmpty()) return ""
        val parts = mutableListOf<String>()
        var start = numbers.first()
        var end = numbers.first()
        // The appended sentinel never extends a run, so the final run is flushed; input must be
        // ascending.
        for (next in numbers.drop(1) + Int.MIN_VALUE) {
            if (next == end + 1) {
                end = next
            } else {
                // For [1,2,3,7,9,10] this gives "1–3, 7, 9, 10", because a run of two is written
                // as a pair.
                parts += when (end - start) {
                    0 -> "$start"
                    1 -> "$start, $end"
                    else -> "$start–$end"
                }
                start = next
                end = next
            }
        }
        return parts.joinToString(", ")
    }

    /** `6` или `6,5` — первичные баллы одной десятичной. */
    fun points(x: Double): String {
        // 6.46 rounds to 65 tenths and prints "6,5"; 6.0 prints "6".
        val tenths = (x * 10).roundToInt()
        return if (tenths % 10 == 0) "${tenths / 10}" else "${tenths / 10},${tenths % 10}"
    }
}
