package com.mitafen.privera.core.fractions

/** A binary operation between two entered fractions. */
enum class FracOp(val sign: String) { ADD("+"), SUB("−"), MUL("·"), DIV(":") }
