package com.mitafen.privera.core.fano

/** A letter paired with the code assigned to it. */
data class Codeword(
    val letter: String,
    val code: String,
)
