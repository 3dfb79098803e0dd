package com.mitafen.privera.core.plan

import kotlinx.datetime.LocalDate

/**
 * Русские тексты и склонения для строк плана: месяцы, дни/дня/дней и
 * баллы/балла/баллов.
 */
object PlanText {

    /**
     * Genitive forms, indexed by Month.ordinal (January = 0).
     */
    private val MONTHS = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    /** 14 марта 2026. */
    fun date(d: LocalDate): String = "${d.day} ${MONTHS[d.month.ordinal]} ${d.year}"

    /** «14 марта» — без года. */
    fun dayMonth(d: LocalDate): String = "${d.day} ${MONTHS[d.month.ordinal]}"

    /** день / дня / дней. */
    fun days(n: Int): String = plural(n, "день", "дня", "дней")

    /** балл / балла / баллов. */
    fun points(n: Int): String = plural(n, "балл", "балла", "баллов")

    /** «не хватает N балла/баллов» — родительный, цепляется к числу. */
    fun pointsGenitive(n: Int): String = plural(n, "балла", "баллов", "баллов")

    /**
     * Правило склонения русского: 1, 21, 31… — «один»; 2–4, 22–24 — «несколько»;
     * остальное — «много». 11–14 всегда «много» (исключение, иначе выйдет «11 день»).
     */
    private fun plural(n: Int, one: String, few: String, many: String): String {
        // Kotlin % keeps the sign, so negative n falls through to the many form.
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            // This check must come before mod10. For example, 112 gives 12, which is many ("112
            // дней"), while 22 gives few ("22 дня").
            mod100 in 11..14 -> many
            mod10 == 1 -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    /** «До экзамена 34 дня» / «Экзамен завтра» / «Сегодня экзамен» / «Экзамен прошёл». */
    fun countdown(daysLeft: Int): String = when {
        // Order matters: a past date must be caught before the 0 and 1 cases.
        daysLeft < 0 -> "Экзамен прошёл"
        daysLeft == 0 -> "Сегодня экзамен"
        daysLeft == 1 -> "Экзамен завтра"
        else -> "До экзамена $daysLeft ${days(daysLeft)}"
    }

    /** Подпись о выполнении плана на сегодня. */
    fun progress(daily: DailyPlan): String = when {
        // Past and today outrank steps, so on exam day even unfinished steps show "Удачи!".
        daily.daysLeft < 0 -> "Измените дату или удалите план"
        daily.daysLeft == 0 -> "Удачи!"
        daily.steps == 0 -> "Все задания решаются — держите уровень"
        daily.finished -> "План на сегодня выполнен"
        else -> "Сегодня сделано ${daily.doneSteps} из ${daily.steps}"
    }

    /** «Цель — 80 из 100. Прогноз появится, когда решите первые задания» */
    fun goal(daily: DailyPlan): String {
        val target = daily.plan.target
        val forecast = daily.forecast
        return if (forecast != null) {
            // A null gap counts as 0, which is reported as the target being reached.
            val gap = daily.gap ?: 0
            if (gap == 0) "Прогноз ≈ $forecast из ${daily.max}, цель $target достигнута — держите уровень."
            else "Прогноз ≈ $forecast из ${daily.max}, цель $target — не хватает $gap ${pointsGenitive(gap)}."
        } else {
            "Цель — $target из ${daily.max}. Прогноз появится, когда решите первые задания."
        }
    }
}
