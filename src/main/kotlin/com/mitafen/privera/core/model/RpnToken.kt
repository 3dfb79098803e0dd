package com.mitafen.privera.core.model

/** One postfix token: a number, a variable name, or an operator name. */
data class RpnToken(val num: Double? = null, val variable: String? = null, val op: String? = null)
