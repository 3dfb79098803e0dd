package com.mitafen.privera.core.exam

/** Разбор набранных баллов: сколько набрано и какую отметку это даёт. */
data class CourseScore(
    val title: String,
    /** Набранные баллы. */
    val points: Int,
    /** Наибольшее возможное число баллов. */
    val max: Int,
    /** Школьная отметка по баллам. */
    val mark: Int,
)
