/*
 * Holds three quiz tallies as plain integers, with no checks linking them.
 */
package com.mitafen.privera.core.model

data class QuizSummary(val total: Int, val answered: Int, val correct: Int)
