package com.mitafen.privera.core.trig

/** One function's value, as text. */
data class TrigValue(
    val function: TrigFunction,
    val text: String,
    val exact: Boolean,      // an exact value, else an approximation
    val defined: Boolean,    // false when the function is undefined at this angle
)
