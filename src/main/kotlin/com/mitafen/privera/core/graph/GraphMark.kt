package com.mitafen.privera.core.graph

/** A labelled point of interest on the plot. */
data class GraphMark(val x: Double, val y: Double, val kind: GraphMarkKind, val label: String)
