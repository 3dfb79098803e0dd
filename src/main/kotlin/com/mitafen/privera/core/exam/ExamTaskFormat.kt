package com.mitafen.privera.core.exam

data class ExamTaskFormat(
    val number: Int,
    val points: Int,
    val rule: PartialRule = PartialRule.NONE,
) {
    /**
     * Throws IllegalArgumentException: a 3-point task with POSITIONS fails, and POSITIONS_GRADED
     * is rejected at 1 point.
     */
    init {
        // Частичный зачёт допустим только для заданий на 2 балла; POSITIONS_GRADED — и для большего числа.
        require(rule == PartialRule.NONE || points == 2 || rule == PartialRule.POSITIONS_GRADED && points > 2) {
            "Номер $number: правило $rule при $points баллах"
        }
    }
}
