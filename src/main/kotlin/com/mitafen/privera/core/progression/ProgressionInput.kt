package com.mitafen.privera.core.progression

/** Значения полей прогрессии строками; по умолчанию поля пустые, [kind] — FINITE. */
data class ProgressionInput(
    val first: String = "",
    val step: String = "",
    val n: String = "",
    val last: String = "",
    val sum: String = "",
    val index: String = "",
    val member: String = "",
    val kind: GeometricKind = GeometricKind.FINITE,
)
