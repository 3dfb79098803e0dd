package com.mitafen.privera.core.calculus

/** Строки текста и точки. */
class Selection(val lines: List<String>, val points: List<RealValue>)
