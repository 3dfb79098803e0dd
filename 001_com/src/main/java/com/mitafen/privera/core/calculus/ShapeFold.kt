package com.mitafen.privera.core.calculus

/** Свёртка выражения: слагаемые, знаменатели, аргументы логарифмов и корней. */
class ShapeFold(
  val terms: Terms,
  val denominators: List<Polynomial>,
  val logArguments: List<LogArgument>,
  val sqrtArguments: List<Polynomial> = emptyList()
)
