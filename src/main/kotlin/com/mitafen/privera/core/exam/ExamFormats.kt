/*
 * Formats durations and holds a fixed catalogue of exam formats. ExamFormats.ALL is built once,
 * when the object is first used. The private helpers ones, each and sorted turn compact lists of
 * task numbers into ExamTaskFormat entries. Each ExamTaskFormat checks its rule against its points
 * when it is created, so one bad pair makes that first use fail. of scans ALL for an exact subject
 * and exam match, and title turns the same pair into a Russian heading through the dative table.
 * ExamFormat.durationText calls the top-level durationText with the format's minutes.
 */
package com.mitafen.privera.core.exam

/** Человеческое время по числу минут: '3 ч 55 мин', '1 ч', '40 мин'. */
fun durationText(minutes: Int): String {
    // Whole hours come from truncating division, so 235 minutes give 3.
    val h = minutes / 60
    // Leftover minutes, so 235 gives 55. For negative input both parts keep the sign: -5 gives h =
    // 0 and m = -5, and the text is '-5 мин'.
    val m = minutes % 60
    // Branch order matters here. Zero hours is tested first, so 0 minutes yields '0 мин' rather
    // than '0 ч', and 60 reaches the second branch as '1 ч'.
    return when {
        h == 0 -> "$m мин"
        m == 0 -> "$h ч"
        else -> "$h ч $m мин"
    }
}

/**
 * Catalogue of exam formats: time, maximum score and per-task structure by
 * subject and exam. Everything lives in a single module of the data layer, so
 * that auditing the fidelity of the structures is a single read of the file.
 */
object ExamFormats {

    /**
     * Holds the dative forms that title places after 'по'. It covers all six subject keys used in
     * ALL, and a key missing here makes title return the exam label alone.
     */
    private val SUBJECT_DATIVE = mapOf(
        "math" to "математике",
        "russian" to "русскому языку",
        "physics" to "физике",
        "chemistry" to "химии",
        "informatics" to "информатике",
        "biology" to "биологии"
    )

    /**
     * Turns every number in every range into a one-point task with no partial rule. Single-number
     * ranges such as 4..4 add isolated numbers, so ones(1..2, 4..4, 7..7) gives tasks 1, 2, 4 and
     * 7.
     */
    private fun ones(vararg ranges: IntRange): List<ExamTaskFormat> =
        ranges.flatMap { it.map { n -> ExamTaskFormat(n, 1) } }

    /**
     * Gives every listed number the same points and rule. The ExamTaskFormat check runs here: a
     * rule other than NONE needs 2 points, and only POSITIONS_GRADED may have more. So each(3,
     * PartialRule.POSITIONS_GRADED, 13) passes and each(3, PartialRule.POSITIONS, 13) throws.
     */
    private fun each(
        points: Int, rule: PartialRule, vararg numbers: Int
    ): List<ExamTaskFormat> = numbers.map { ExamTaskFormat(it, points, rule) }

    /**
     * With only Int arguments this overload is chosen, and the first Int is the points while all
     * the rest are task numbers. So each(2, 3, 8, 9) means tasks 3, 8 and 9 at 2 points each, and
     * each(7, 1) is task 1 at 7 points, not the reverse.
     */
    private fun each(points: Int, vararg numbers: Int): List<ExamTaskFormat> =
        each(points, PartialRule.NONE, *numbers)

    /**
     * Concatenates the groups and orders them by task number, so groups can be written by point
     * value in any order. Numbers are not merged: a number placed in two groups stays twice, and
     * ExamFormat.task returns the first one. Lists built by a single ones call skip this step,
     * because ascending ranges already come out in order.
     */
    private fun sorted(vararg parts: List<ExamTaskFormat>): List<ExamTaskFormat> =
        parts.flatMap { it }.sortedBy { it.number }

    /**
     * Each entry passes subject, exam label, minutes and the hand-entered kimMax by position. max
     * is summed from tasks and can be smaller where tasks are left out, as in Russian ОГЭ (11
     * one-point tasks, max 11, kimMax 38). Math ВПР 7 and 8 carry courses instead of marks, so
     * their whole-work mark is null. For ВПР 7 the course ranges split the 24 points into Алгебра
     * 13, Геометрия 7 and Вероятность и статистика 4. Four geometry points against thresholds 1, 3
     * and 5 give 2 + 2 = 4.
     */
    val ALL: List<ExamFormat> = listOf(
        // --- VPR: Mathematics ---
        ExamFormat(
            "math", "ВПР 4", 45, 18,
            tasks = sorted(
                ones(1..2, 4..4, 7..7),
                each(2, PartialRule.TWO_ITEMS, 5, 6),
                each(2, 3, 8, 9, 10, 11)
            ),
            marks = listOf(5, 9, 14)
        ),
        ExamFormat(
            "math", "ВПР 5", 90, 24,
            tasks = sorted(
                ones(1..3, 5..11),
                each(2, PartialRule.TWO_ITEMS, 4),
                each(2, 12, 13, 14, 15, 16, 17)
            ),
            marks = listOf(7, 13, 19)
        ),
        ExamFormat(
            "math", "ВПР 6", 90, 22,
            tasks = sorted(
                ones(1..1, 3..11),
                each(2, PartialRule.TWO_ITEMS, 2),
                each(2, 12, 13, 14, 15, 16)
            ),
            marks = listOf(6, 12, 17)
        ),
        ExamFormat(
            "math", "ВПР 7", 90, 24,
            tasks = sorted(
                ones(1..4, 6..6, 10..11, 13..13, 16..17),
                each(2, PartialRule.TWO_ITEMS, 5, 15),
                each(2, 7, 8, 9, 12, 14)
            ),
            courses = listOf(
                ExamCourse("Алгебра", 1..9, listOf(3, 6, 10)),
                ExamCourse("Геометрия", 10..14, listOf(1, 3, 5)),
                ExamCourse("Вероятность и статистика", 15..17, listOf(1, 2, 4))
            )
        ),
        ExamFormat(
            "math", "ВПР 8", 90, 22,
            tasks = sorted(
                ones(1..7, 10..12, 14..15),
                each(2, 8, 9, 13, 16, 17)
            ),
            courses = listOf(
                ExamCourse("Алгебра", 1..9, listOf(3, 6, 9)),
                ExamCourse("Геометрия", 10..13, listOf(1, 2, 4)),
                ExamCourse("Вероятность и статистика", 14..17, listOf(2, 4, 5))
            )
        ),
        // --- VPR: Russian language ---
        ExamFormat(
            "russian", "ВПР 4", 90, 36,
            tasks = sorted(
                each(7, 1),
                each(3, 2, 8, 14, 15),
                each(4, 3),
                each(2, 4, 7, 9, 12),
                ones(5..6, 10..11, 13..13)
            ),
            marks = listOf(13, 23, 32)
        ),
        ExamFormat(
            "russian", "ВПР 5", 90, 35,
            tasks = sorted(
                each(9, 1, 2),
                each(3, 3, 5, 9),
                each(2, 4, 7, 8),
                ones(6..6, 10..10)
            ),
            marks = listOf(18, 24, 30)
        ),
        ExamFormat(
            "russian", "ВПР 6", 90, 38,
            tasks = sorted(
                ones(4..4, 9..9),
                each(2, 3, 5, 7, 11),
                each(3, 6, 8),
                each(4, 10),
                each(9, 1, 2)
            ),
            marks = listOf(19, 25, 32)
        ),
        ExamFormat(
            "russian", "ВПР 7", 90, 35,
            tasks = sorted(
                each(9, 1),
                each(3, 2),
                each(2, 3, 4, 5, 7, 8, 12),
                ones(6..6, 10..10),
                each(2, PartialRule.CHOICE_LENIENT, 9, 11),
                each(5, 13)
            ),
            marks = listOf(17, 23, 30)
        ),
        ExamFormat(
            "russian", "ВПР 8", 90, 34,
            tasks = sorted(
                each(9, 1),
                ones(2..2, 4..5, 10..10),
                each(2, 3, 6, 12),
                each(2, PartialRule.CHOICE_LENIENT, 8, 9),
                each(5, 7),
                each(6, 11)
            ),
            marks = listOf(17, 22, 28)
        ),
        // --- VPR: Biology ---
        ExamFormat(
            "biology", "ВПР 5", 90, 40,
            tasks = sorted(
                ones(9..10, 13..13, 17..17),
                each(2, PartialRule.CHOICE_LENIENT, 3, 14),
                each(2, PartialRule.POSITIONS_LENIENT, 11),
                each(5, 1),
                each(4, 5),
                each(2, 2, 4, 6, 7, 8, 18),
                each(3, 12, 15, 16)
            ),
            marks = listOf(11, 22, 33)
        ),
        ExamFormat(
            "biology", "ВПР 6", 90, 41,
            tasks = sorted(
                ones(8..8, 16..16),
                each(2, PartialRule.POSITIONS_LENIENT, 3, 5, 15),
                each(2, 2, 6, 9, 12, 13),
                each(3, 1, 4, 7, 14),
                each(4, 10),
                each(7, 11)
            ),
            marks = listOf(11, 23, 34)
        ),
        ExamFormat(
            "biology", "ВПР 7", 90, 42,
            tasks = sorted(
                ones(2..2, 8..8, 14..14, 17..17),
                each(2, PartialRule.POSITIONS_TWO, 3),
                each(2, PartialRule.CHOICE_LENIENT, 4, 12),
                each(2, PartialRule.POSITIONS_LENIENT, 5, 16),
                each(2, 6, 7, 18),
                each(3, 1, 9, 13, 15),
                each(4, 10),
                each(6, 11)
            ),
            marks = listOf(11, 23, 34)
        ),
        ExamFormat(
            "biology", "ВПР 8", 90, 45,
            tasks = sorted(
                ones(1..1),
                each(2, PartialRule.CHOICE_LENIENT, 2, 11),
                each(2, PartialRule.POSITIONS_TWO_LENIENT, 4),
                each(2, PartialRule.POSITIONS_LENIENT, 8),
                each(2, 5, 10, 15, 17),
                each(3, 6, 9, 13, 14),
                each(4, 3, 7, 12, 16)
            ),
            marks = listOf(13, 25, 36)
        ),
        // --- VPR: Physics, Chemistry, Informatics ---
        ExamFormat(
            "physics", "ВПР 7", 90, 18,
            tasks = sorted(
                ones(1..2, 4..4, 6..6, 8..9),
                each(2, 3, 7),
                each(4, 5, 10)
            ),
            marks = listOf(5, 10, 15)
        ),
        ExamFormat(
            "physics", "ВПР 8", 90, 18,
            tasks = sorted(
                ones(1..3, 6..6, 8..9),
                each(2, 4, 7),
                each(4, 5, 10)
            ),
            marks = listOf(5, 10, 15)
        ),
        ExamFormat(
            "informatics", "ВПР 7", 90, 19,
            tasks = sorted(
                ones(1..11, 13..13),
                each(2, PartialRule.CHOICE_TWO_LENIENT, 12),
                each(3, 14),
                each(2, 15)
            ),
            marks = listOf(6, 11, 16)
        ),
        ExamFormat(
            "informatics", "ВПР 8", 90, 16,
            tasks = sorted(
                ones(1..9, 11..11),
                each(2, PartialRule.POSITIONS, 10),
                each(4, 12)
            ),
            marks = listOf(5, 10, 14)
        ),
        ExamFormat(
            "chemistry", "ВПР 8", 90, 44,
            tasks = sorted(
                each(2, PartialRule.TWO_ITEMS, 6),
                each(2, PartialRule.CHOICE_LENIENT, 10),
                each(2, 3, 9),
                each(3, 2),
                each(4, 1),
                each(6, 7),
                each(7, 5),
                each(8, 4, 8)
            ),
            marks = listOf(16, 28, 38)
        ),
        // --- OGE: Mathematics ---
        ExamFormat(
            "math", "ОГЭ", 235, 31,
            tasks = sorted(
                ones(1..19),
                each(2, 20, 21, 22, 23, 24, 25)
            )
        ),
        // --- OGE: Russian language ---
        ExamFormat(
            "russian", "ОГЭ", 235, 38,
            tasks = ones(2..12),
            missing = "Изложение, сочинение и оценка грамотности не входят: их не проверить в приложении."
        ),
        // --- OGE: Physics, Chemistry, Biology; EGE: Biology; OGE: Informatics ---
        ExamFormat(
            "physics", "ОГЭ", 180, 39,
            tasks = sorted(
                each(2, PartialRule.POSITIONS, 1, 2, 4, 12, 13),
                ones(3..3, 5..11, 15..15),
                each(2, PartialRule.CHOICE_STRICT, 14, 16),
                each(3, 17),
                each(2, 18, 19),
                each(3, 20, 21, 22)
            )
        ),
        ExamFormat(
            "chemistry", "ОГЭ", 180, 38,
            tasks = sorted(
                ones(1..3, 5..8, 11..11, 13..16, 18..19),
                each(2, PartialRule.POSITIONS, 4, 9, 10, 12, 17),
                each(3, 20, 21, 22),
                each(5, 23)
            )
        ),
        ExamFormat(
            "biology", "ОГЭ", 150, 47,
            tasks = sorted(
                ones(1..3, 6..6, 8..8, 12..12, 14..15, 20..20),
                each(2, PartialRule.CHOICE_LENIENT, 4, 7, 9, 16, 17, 19),
                each(2, PartialRule.POSITIONS_TWO, 5),
                each(2, PartialRule.POSITIONS, 10, 11, 18, 21),
                each(3, PartialRule.POSITIONS_GRADED, 13),
                each(2, 22, 23),
                each(3, 24, 25, 26)
            )
        ),
        ExamFormat(
            "biology", "ЕГЭ", 235, 57,
            tasks = sorted(
                ones(1..1, 3..5, 9..9, 13..13, 21..21),
                each(2, PartialRule.POSITIONS, 2, 6, 10, 14, 19, 20),
                each(2, PartialRule.CHOICE_LENIENT, 7, 11, 15, 17, 18),
                each(2, PartialRule.POSITIONS_TWO, 8, 12, 16),
                each(3, 22, 23, 24, 25, 27, 28),
                each(4, 26)
            )
        ),
        ExamFormat(
            "informatics", "ОГЭ", 150, 21,
            tasks = ones(1..12),
            missing = "Задания 13–16 выполняются на компьютере и в вариант не входят."
        ),
        // --- EGE: Mathematics (base, profile) ---
        ExamFormat(
            "math", "ЕГЭ база", 180, 21,
            tasks = ones(1..21)
        ),
        ExamFormat(
            "math", "ЕГЭ профиль", 235, 33,
            tasks = sorted(
                ones(1..13),
                each(2, 14, 16, 17),
                each(3, 15, 18),
                each(4, 19, 20)
            )
        ),
        // --- EGE: Russian language (task 27 — essay, not included) ---
        ExamFormat(
            "russian", "ЕГЭ", 210, 50,
            tasks = sorted(
                ones(1..7, 9..21, 23..26),
                each(2, PartialRule.POSITIONS_TWO, 8),
                each(2, PartialRule.POSITIONS_TWO, 22)
            ),
            missing = "Сочинение (задание 27) не входит: его не проверить в приложении."
        ),
        // --- EGE: Physics, Chemistry, Informatics ---
        ExamFormat(
            "physics", "ЕГЭ", 235, 45,
            tasks = sorted(
                ones(1..4, 7..8, 11..13, 16..16, 19..20),
                each(2, PartialRule.CHOICE_LENIENT, 5, 9, 14, 18),
                each(2, PartialRule.POSITIONS, 6, 10, 15, 17),
                each(3, 21, 24, 25),
                each(2, 22, 23),
                each(4, 26)
            )
        ),
        ExamFormat(
            "chemistry", "ЕГЭ", 210, 56,
            tasks = sorted(
                ones(1..5, 9..13, 16..21, 25..28),
                each(2, PartialRule.POSITIONS, 6, 7, 8, 14, 15, 22, 23, 24),
                each(2, 29, 30),
                each(4, 31, 34),
                each(5, 32),
                each(3, 33)
            )
        ),
        ExamFormat(
            "informatics", "ЕГЭ", 235, 29,
            tasks = sorted(
                ones(1..25),
                each(2, PartialRule.NUMBER_PAIR, 26, 27)
            )
        )
    )

    /**
     * Scans linearly and compares both strings exactly, with case, so the exam label must match
     * including its Cyrillic text and single space, as in "ЕГЭ профиль". No match gives null, and
     * if two entries shared a pair, the earlier one in ALL would win.
     */
    fun of(subject: String, exam: String): ExamFormat? =
        ALL.firstOrNull { it.subject == subject && it.exam == exam }

    /** Readable variant name: "ВПР по русскому языку, 8 класс" / "ЕГЭ по математике (профиль)". */
    fun title(subject: String, exam: String): String {
        // An unknown subject ends the call at once: title("history", "ОГЭ") returns "ОГЭ".
        val dative = SUBJECT_DATIVE[subject] ?: return exam
        // Kind is the text before the first space, or the whole label when there is none: "ЕГЭ
        // профиль" gives "ЕГЭ", and "ОГЭ" stays "ОГЭ".
        val kind = exam.substringBefore(' ')
        // Level is the text after the first space and defaults to empty for labels without a
        // space, so "ОГЭ" gets an empty level and no suffix in parentheses.
        val level = exam.substringAfter(' ', "")
        // ВПР labels put the level before 'класс', so math "ВПР 8" gives "ВПР по математике, 8
        // класс". Other kinds add the level in parentheses only when it is present: "ЕГЭ база"
        // gives "ЕГЭ по математике (база)", and physics "ОГЭ" gives "ОГЭ по физике".
        return if (kind == "ВПР") {
            "ВПР по $dative, $level класс"
        } else {
            "$kind по $dative" + if (level.isNotEmpty()) " ($level)" else ""
        }
    }
}
