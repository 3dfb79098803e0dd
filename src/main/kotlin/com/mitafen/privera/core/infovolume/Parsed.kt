package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.quadratic.Fraction

/** Разобранное число: точное значение, его запись и признак простой записи. */
class Parsed(val value: Fraction, val shown: String, val simple: Boolean)
