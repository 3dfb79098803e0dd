package com.mitafen.privera.core.graph

/** Точка кривой в координатах мира. */
data class GraphPoint(val x: Double, val y: Double)
