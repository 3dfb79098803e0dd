package com.mitafen.privera.core.model

/**
 * Статистика по заданию экзамена: всего, отвечено и верно.
 */
data class ExamTask(val label: ExamLabel, val total: Int, val answered: Int, val correct: Int)
