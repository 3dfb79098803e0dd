package com.mitafen.privera.core.calculus

/** Набор слов для описания знаков величины. */
class Words(
    val name: String,
    val kind: SignLineKind,
    val signs: String,
    val runs: String,
    val subject: String,
    val plus: String,
    val minus: String,
    val mark: (left: Sign, right: Sign) -> PointMark?,
)
