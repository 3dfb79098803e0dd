package com.mitafen.privera.core.trig

/** Корень: градусная мера, series — номер серии, k — значение k, при котором он получен. */
data class Root(val degrees: Int, val series: Int, val k: Int)
