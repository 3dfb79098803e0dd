/*
 * Holds a tapped point in graph coordinates with its caption.
 */
package com.mitafen.privera.components.graph

data class Picked(val x: Double, val y: Double, val label: String)
