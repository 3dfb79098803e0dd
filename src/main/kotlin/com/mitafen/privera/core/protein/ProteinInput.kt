package com.mitafen.privera.core.protein

/** Состояние формы. */
data class ProteinInput(
    val task: ProteinTask = ProteinTask.PROTEIN,
    val chain: String = "АТГГЦАААГТТЦТГГ",
    val role: ChainRole = ChainRole.SENSE,
    val direction: Direction = Direction.FORWARD,
    val triplet: String = "3",
    val start: String = "Вал",
)
