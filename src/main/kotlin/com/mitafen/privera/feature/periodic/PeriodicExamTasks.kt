/*
 * Turns the fixed topic list into display rows, each pairing exam labels with optional success
 * percentages.
 */
package com.mitafen.privera.feature.periodic

import com.mitafen.privera.core.model.ExamTask

const val CHEMISTRY = "chemistry"

val PERIODIC_EXAM_TASKS = listOf(
    ExamTopic("Строение атома", listOf("ОГЭ 2", "ЕГЭ 1")),
    ExamTopic("Закономерности в таблице", listOf("ОГЭ 3", "ЕГЭ 2")),
    ExamTopic("Валентность и степень окисления", listOf("ОГЭ 4", "ЕГЭ 3")),
)

fun examRows(tasks: List<ExamTask>?): List<ExamTopicRow> {
    // If two tasks share a raw label, associateBy keeps the last one.
    val byLabel = tasks?.associateBy { it.label.raw }
    return PERIODIC_EXAM_TASKS.mapNotNull { topic ->
        val links = topic.labels.mapNotNull { label ->
            if (byLabel == null) {
                // With no task data at all, every label is shown as plain text.
                ExamTaskLink(label, label)
            } else {
                // Labels with no matching task are dropped from the row.
                byLabel[label]?.let { task ->
                    val text = if (task.answered == 0) label else "$label · ${task.correct * 100 / task.answered} %"
                    ExamTaskLink(label, text)
                }
            }
        }
        // Topics left with no links are omitted entirely.
        if (links.isEmpty()) null else ExamTopicRow(topic.title, links)
    }
}
