package com.mitafen.privera.core.trig

/** What the core reads off a degrees reading and how it reduces the argument. */
data class TrigReading(
    val degrees: Int,
    val angle: String,
    val quarter: Int?,       // null when the angle lies in no single quarter
    val values: List<TrigValue>,
    val reductions: List<Reduction>,
    val note: String,
)
