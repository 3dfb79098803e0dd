package com.mitafen.privera.core.redox

import com.mitafen.privera.core.steps.Piece

/**
 * Полуреакция: её запись ([pieces]), множитель ([multiplier], может отсутствовать) и роль ([role]).
 */
data class HalfReaction(val pieces: List<Piece>, val multiplier: Int?, val role: String)
