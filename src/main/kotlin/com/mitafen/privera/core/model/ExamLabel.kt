package com.mitafen.privera.core.model

/**
 * Пометка в задании: какой экзамен и какое по счёту задание.
 */
data class ExamLabel(val raw: String, val exam: String, val number: Int) {
    /** «Задание 11» — короткий заголовок. */
    val title: String get() = "Задание $number"

    /** Полное имя: экзамен и номер задания. */
    val fullTitle: String get() = "$exam · задание $number"

    companion object {
        /** Общий ключ группы для всех ВПР. */
        const val VPR = "ВПР"

        /**
         * This order drives ORDER.
         */
        private val EXAMS = listOf(
            "ВПР 4", "ВПР 5", "ВПР 6", "ВПР 7", "ВПР 8",
            "ОГЭ", "ЕГЭ", "ЕГЭ база", "ЕГЭ профиль",
        )

        /**
         * Accepts task numbers 1 to 99 without a leading zero, so the toInt in parse never fails.
         */
        private val LABEL = Regex(
            """^(ОГЭ|ЕГЭ|ЕГЭ база|ЕГЭ профиль|ВПР [4-8]) ([1-9][0-9]?)$""",
        )

        /**
         * Sorts by position in EXAMS, then by number, so "ОГЭ 12" comes before "ЕГЭ 1". An exam
         * not in the list gets index -1 and sorts first.
         */
        val ORDER: Comparator<ExamLabel> = compareBy({ EXAMS.indexOf(it.exam) }, { it.number })

        /** null — если строка не является пометкой. */
        fun parse(raw: String): ExamLabel? {
            val m = LABEL.matchEntire(raw) ?: return null
            return ExamLabel(raw, m.groupValues[1], m.groupValues[2].toInt())
        }

        /** Ключ группы: ВПР без разбиения по классам, остальное — как есть. */
        fun group(exam: String): String = if (exam.startsWith("ВПР ")) VPR else exam

        /** Класс из «ВПР 5» — «5». */
        fun vprClass(exam: String): String = exam.removePrefix("ВПР ")
    }
}
