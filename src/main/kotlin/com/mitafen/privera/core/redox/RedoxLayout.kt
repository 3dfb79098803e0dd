package com.mitafen.privera.core.redox

import com.mitafen.privera.core.steps.Piece

/** Everything needed to lay out a solved redox equation, with the steps at which parts appear. */
data class RedoxLayout(
    val scheme: List<SchemeSubstance>?,
    val changingStep: Int?,
    val halves: List<HalfReaction>,
    val halvesStep: Int?,
    val lcm: String?,
    val multipliersStep: Int?,
    val equations: List<EquationStage>,
    val captions: List<String>,
    val answer: List<Piece>,
    val roles: List<Piece>?,
    val note: String?,
)
