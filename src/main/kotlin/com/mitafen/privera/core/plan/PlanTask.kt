package com.mitafen.privera.core.plan

/** Строка дневного среза: состояние задания за сегодня. */
data class PlanTask(
    /** Номер задания экзамена. */
    val number: Int,
    /** Сколько баллов даёт задание. */
    val points: Int,
    /** Сколько баллов теряется на задании. */
    val lost: Double,
    /** Текущий процент выполнения, либо null — данных нет. */
    val percent: Int?,
    /** Заданий именно этого номера решено сегодня. */
    val answeredToday: Int,
    /** Норма заданий на день. */
    val session: Int,
) {
    /**
     * A session of 0 counts as done at once. Solving more than the norm still counts as done.
     */
    val done: Boolean get() = answeredToday >= session
}
