package com.mitafen.privera.core.exam

/** Прогноз по предмету: сумма по его номерам и его школьная отметка. */
data class CourseForecast(
    val title: String,
    /** Сумма баллов по номерам предмета. */
    val score: Int,
    /** Сумма наибольших возможных баллов по тем же номерам. */
    val max: Int,
    /** Школьная отметка по баллам предмета. */
    val mark: Int,
)
