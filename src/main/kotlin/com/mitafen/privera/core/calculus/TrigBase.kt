package com.mitafen.privera.core.calculus

/** The bases of a reduced trig product. */
internal enum class TrigBase { ONE, SIN, COS, TG }
