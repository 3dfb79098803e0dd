package com.mitafen.privera.core.calculus

/** A trig family. [text] is its written name. */
enum class TrigFn(
    val text: String,
) {
    /**
     * Each written name is lower-case, as the function appears in a formula.
     */
    SIN("sin"),
    COS("cos"),
    TG("tg"),
}
