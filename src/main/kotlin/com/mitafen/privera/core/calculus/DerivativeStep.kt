package com.mitafen.privera.core.calculus

/** Шаг вывода производной: номер [step], форма [d] и носитель следующей стадии [carrier]. */
class DerivativeStep(val step: Int, val d: Shape, val carrier: Carrier)
