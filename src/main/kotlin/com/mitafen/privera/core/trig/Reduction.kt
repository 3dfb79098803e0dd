/*
 * Holds a TrigFunction together with a single text line; no behavior.
 */
package com.mitafen.privera.core.trig

data class Reduction(
    val function: TrigFunction,
    val line: String,
)
