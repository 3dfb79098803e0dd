package com.mitafen.privera.core.graph

/** Засечка на оси: положение в координатах мира и готовая надпись. */
data class Tick(val value: Double, val label: String)
