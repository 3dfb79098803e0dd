package com.mitafen.privera.core.calculus

/** Асимптоты: вертикальные и конечные (значение, текст) и концевые прямые. */
class ShapeAsymptotes(
  val vertical: List<Pair<RealValue, String>>,
  val finite: List<Pair<RealValue, String>>,
  val ends: List<EndLine>
)
