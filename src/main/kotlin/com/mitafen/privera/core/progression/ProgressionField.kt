/*
 * Names the seven progression quantities, one for each ProgressionInput string field.
 */
package com.mitafen.privera.core.progression

enum class ProgressionField { FIRST, STEP, N, LAST, SUM, INDEX, MEMBER }
