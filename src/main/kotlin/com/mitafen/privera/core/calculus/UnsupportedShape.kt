package com.mitafen.privera.core.calculus

/** Вид функции, который инструмент пока не решает. */
class UnsupportedShape : Exception(
    "Такой вид функции инструмент пока не решает",
)
