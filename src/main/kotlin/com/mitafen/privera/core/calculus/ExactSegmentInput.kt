package com.mitafen.privera.core.calculus

/** Отрезок [ExactSegment] либо причина, по которой его нет. */
internal class ExactSegmentInput(
    val value: ExactSegment?,
    val problem: String?,
    val incomplete: Boolean = false,
)
