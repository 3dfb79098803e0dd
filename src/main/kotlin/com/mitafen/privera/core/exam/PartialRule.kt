/*
 * Tags how a task gets partial credit; ExamTaskFormat allows non-NONE rules only at 2 points,
 * except POSITIONS_GRADED.
 */
package com.mitafen.privera.core.exam

/**
 * Правила оценивания заданий с частичным зачётом.
 */
enum class PartialRule {
    NONE,
    POSITIONS,
    POSITIONS_TWO,
    POSITIONS_LENIENT,
    POSITIONS_TWO_LENIENT,
    CHOICE_STRICT,
    CHOICE_LENIENT,
    CHOICE_TWO_LENIENT,
    NUMBER_PAIR,
    TWO_ITEMS,
    POSITIONS_GRADED,
}
