package com.mitafen.privera.core.calculus

/** Interval sign. */
enum class Sign { PLUS, MINUS }
